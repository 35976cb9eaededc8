/*
 * Robolectric tests that drive AppActivity through its lifecycle and its static bridge methods.
 * The results are checked through shadows: log lines by tag, toasts, started intents,
 * DownloadManager requests and the view tree. launch(), idle() and logs() are shared by the tests.
 * Work that AppActivity posts to the main looper, such as toasts, is only seen after idle().
 * Payment state sits in static fields that persist between calls, so the pay test reads it once
 * first.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.uc.paysdk.face.commons.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() runs create, start and resume. Window focus is then given, and the launch test shows
     * that this is what switches the orientation to landscape.
     */
    private static ActivityController<AppActivity> launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().windowFocusChanged(true);
    }

    /**
     * Runs everything queued on the paused main looper. PayListener's runOnUiThread toast, for
     * example, only appears after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps messages in logging order, so assertions can compare exact sequences.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchShowsTheGameViewAndTellsTheSdk() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // Before focus the activity asks for sensor portrait; after focus it is expected to ask
        // for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        controller.windowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The download test relies on this download-complete receiver being registered at launch.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        controller.pause();
        // UCGameSdk logs "init" and then "lifeCycle " plus each step, so this list also fixes the
        // order: init comes before LIFE_ON_CREATE.
        assertEquals(List.of("init", "lifeCycle LIFE_ON_CREATE", "lifeCycle LIFE_ON_RESUME", "lifeCycle LIFE_ON_PAUSE"),
                logs("UCGameSdk"));
        assertEquals(List.of("init org.cocos2dx.ProjectXingZhuang.uc"), logs("MobClickCppHelper"));
    }

    @Test
    public void payReachesTheSdkAndTheStateIsReadOnce() {
        launch();
        // Clears any value left from launch, since reading resets the state. UCGameSdk.init calls
        // onSuccessful on every registered SDKCallbackListener.
        AppActivity.getPaymentState();
        // SDKCore.pay logs the order and then calls onErrorResponse with "unpaid". PayListener
        // therefore sets 0 and posts the toast, which idle() lets run.
        AppActivity.miPay("001");
        idle();
        assertEquals(0, AppActivity.getPaymentState());
        // A second read gives -1, because getPaymentState consumes the value.
        assertEquals(-1, AppActivity.getPaymentState());
        assertEquals("支付失败!  unpaid", ShadowToast.getTextOfLatestToast());

        AppActivity.miPay("003", true);
        AppActivity.miPay("999");
        idle();
        // Order "001" maps to amount 3, "003" with true to amount 2 with another product, and the
        // unknown "999" still reaches pay, with null extras.
        assertEquals(List.of("pay app_name=宝宝认形状 order_amount=3 product_name=认形状",
                "pay app_name=宝宝认形状 order_amount=2 product_name=形状表",
                "pay app_name=宝宝认形状 order_amount=null product_name=null"), logs("SDKCore"));

        // SDKCore.pay never succeeds here, so success is simulated by calling the listener
        // directly.
        PayListener.getInstance().onSuccessful(0, new Response());
        assertEquals(1, AppActivity.getPaymentState());
        assertEquals(-1, AppActivity.getPaymentState());
    }

    @Test
    public void exitGameFinishesAndKillsTheProcess() {
        AppActivity activity = launch().get();
        AppActivity.exitGame();
        idle();
        assertTrue(logs("UCGameSdk").contains("lifeCycle LIFE_ON_DESTROY"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void siblingAppsAreListedCheckedAndStarted() {
        AppActivity activity = launch().get();
        // Three packages are installed. getPackageInfo is expected to list the current package
        // first, then only the com.zeyuanying ones in install order, skipping com.other.app.
        for (String name : new String[] {"com.zeyuanying.shape", "com.other.app", "com.zeyuanying.color"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.zeyuanying.shape";
        launcher.activityInfo.name = "com.zeyuanying.shape.Main";
        // Only shape gets a launcher activity. startApp on an unresolvable package must therefore
        // start nothing, while shape must start its launcher component.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zeyuanying.shape"),
                launcher);

        assertEquals("org.cocos2dx.ProjectXingZhuang.uc", AppActivity.getCurAppPackageName());
        assertEquals("org.cocos2dx.ProjectXingZhuang.uc,com.zeyuanying.shape,com.zeyuanying.color",
                AppActivity.getPackageInfo());
        assertTrue(AppActivity.isAppInstalled("com.other.app"));
        assertFalse(AppActivity.isAppInstalled("com.zeyuanying.missing"));
        // The current package is not registered with the shadow package manager, so it reports as
        // not installed.
        assertFalse(AppActivity.isAppInstalled("org.cocos2dx.ProjectXingZhuang.uc"));

        AppActivity.startApp("com.zeyuanying.missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppActivity.startApp("com.zeyuanying.shape");
        assertEquals("com.zeyuanying.shape", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    @Config(sdk = 28)
    public void downloadsAreQueuedIntoBabylandAndInstalled() throws Exception {
        AppActivity activity = launch().get();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);

        // The "file=package" form queues a request titled "babyland_shape". The full-URL form
        // titles it from the last URL segment, as "babyland_color". Both requests save under
        // babyland/.
        AppActivity.startDownload("com.zeyuanying.shape.apk=com.zeyuanying.shape");
        activity.downloadApk("http://example.invalid/apk/com.zeyuanying.color.apk");
        idle();
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads.getRequestCount());

        String[][] expected = {
            {"/apk/org.cocos2dx.ProjectXingZhuang.apk", "babyland_shape", "babyland/org.cocos2dx.ProjectXingZhuang.apk"},
            {"http://example.invalid/apk/com.zeyuanying.color.apk", "babyland_color", "babyland/babyland_color.apk"}};
        // ShadowDownloadManager numbers requests from 0, so each loop index is also the download
        // id that the broadcast reports.
        for (int id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            assertTrue(request.getUri().toString(), request.getUri().toString().endsWith(expected[id][0]));
            assertEquals(expected[id][1], request.getTitle().toString());
            String destination = request.getDestination().getPath();
            assertTrue(destination, destination.endsWith("/" + expected[id][2]));

            // A completed id is expected to open an ACTION_VIEW install of exactly that request's
            // destination file, with the APK MIME type.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
            idle();
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(destination, install.getData().getPath());
        }
        // An id that matches no request, here 7, must start nothing.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the destination file exists, startDownload for the same APK queues nothing new, so
        // the count stays at 2.
        assertTrue(new File(shadowOf(downloads.getRequest(0)).getDestination().getPath()).createNewFile());
        AppActivity.startDownload("com.zeyuanying.shape.apk=com.zeyuanying.shape");
        assertEquals(2, downloads.getRequestCount());

        activity.setDownloadMessage();
        idle();
        assertEquals("已安装...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelIsReadFromTheApkEntry() throws Exception {
        AppActivity activity = launch().get();
        // The APK that Robolectric provides has no META-INF/channel_ entry, so the result is
        // empty.
        assertEquals("", AppActivity.getChannel());

        File apk = tmp.newFile("channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The channel is the part of the entry name after "channel_". Here that is "uc_01".
            zip.putNextEntry(new ZipEntry("META-INF/channel_uc_01"));
        }
        activity.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("uc_01", AppActivity.getChannel());

        // An unreadable APK gives the empty channel rather than an error.
        activity.getApplicationInfo().sourceDir = new File(tmp.getRoot(), "missing.apk").getPath();
        assertEquals("", AppActivity.getChannel());
    }

    @Test
    public void webPageOpensHomeUrlInAWebView() {
        AppActivity activity = launch().get();
        // Cocos2dxWebViewHelper.createWebView appends the WebView after the GL view, so it is
        // child 1 of the frame and index 0 in the helper.
        AppActivity.startWebViewActivity();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) frame.getChildAt(1);
        assertEquals(AppActivity.HOME_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of("setJavascriptInterfaceScheme 0 http"), logs("Cocos2dxWebViewHelper"));
    }

    @Test
    public void deviceInfoGivesTheWifiAddressAndModel() throws Exception {
        // Connection info is set before launch, so AppActivity can find it when it starts.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        launch();

        // The WiFi address is expected back in dotted form.
        assertEquals("192.0.2.7", AppActivity.getLocalIpAddress());
        assertEquals(Build.MODEL, AppActivity.getPhoneModel());
        assertEquals("", AppActivity.getConfigOnLine());
        // log(tag, message) writes under the given tag, and setChannel logs its argument under
        // "setChannel".
        AppActivity.log("game", "level 2");
        AppActivity.setChannel("uc");
        assertEquals(List.of("level 2"), logs("game"));
        assertEquals(List.of("uc"), logs("setChannel"));
    }
}
