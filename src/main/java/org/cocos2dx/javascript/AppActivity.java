/*
 * Bridges the Cocos2d-x JavaScript game to Android services: the activity loads the native
 * libraries, initialises the UCGameSdk and pay SDK, and forwards its lifecycle events to
 * UCGameSdk. Script-side static methods such as miPay and exitGame post messages to m_handler,
 * which is created in onCreate on the main thread and then calls SDKCore.pay or UCGameSdk.exit
 * there. startDownload and downloadApk queue APK downloads through DownloadManager, recording each
 * download id with its target path in mCompleteReceiver, whose onReceive opens the package
 * installer when that id finishes. Most static helpers read mContext, so they depend on onCreate
 * having run first.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.umeng.mobclickcpp.MobClickCppHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    static {
		// init MobClickCppHelper before System.loadLibrary
		MobClickCppHelper.loadLibrary();
        System.loadLibrary("cocos2djs");
		
    }
    /**
     * Set in onCreate and read by every static helper; before onCreate runs, those helpers throw
     * NullPointerException.
     */
    private static AppActivity mContext = null;
	private static Activity mActivity = null;
	private static String configOnLine = "";
    /**
     * Static so that the static startDownload can record download ids in its map; created and
     * registered in onCreate and unregistered in onDestroy.
     */
    private static CompleteReceiver mCompleteReceiver;
	static String hostIPAdress = "0.0.0.0";
	
	
	private static int s_nCurIndex = -1;
	protected static final String HOME_URL = "http://203.0.113.45/web/index.html";
	
    private static Handler handler=new Handler(Looper.getMainLooper());

    //UC游戏SDK支付及退出所用handler
    private static Handler m_handler;

    //支付消息
    private static final int ID_PAYMENT = 10000;

    //退出游戏
    private static final int ID_EXITGAME = 20000;

    /**
     * Holds the latest payment result until getPaymentState reads it; -1 means there is no unread
     * value.
     */
    public static int PAYMENT_STATE = -1;

	/**
	 * Shows the download toasts: startDownload and downloadApk send 30000 ("downloading") and
	 * setDownloadMessage sends 40000 ("installed"); any other code is ignored.
	 */
	private static Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 30000:
					Toast.makeText(mContext, "正在下载...", Toast.LENGTH_SHORT).show();
					break;
				case 40000:
					Toast.makeText(mContext, "已安装...", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	public static  String s_ProductCode = null;
    private static String cpProductName = null;
    /**
     * mContext and mActivity are assigned and the SDKs initialised before super.onCreate, so the
     * statics are set before the engine starts; the native orientation and debug queries work
     * because the static block has already loaded the library.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		mActivity = this;
        sdkinit();
		PayListener.getInstance().setContext(mActivity);
        super.onCreate(savedInstanceState);
        if (nativeIsLandScape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (nativeIsDebug()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
		// Read once here and cached for getLocalIpAddress, so a network change after start-up is
		// not reflected.
		hostIPAdress = getHostIpAddress();
		mCompleteReceiver = new CompleteReceiver();
        /** register download success broadcast **/
        registerReceiver(mCompleteReceiver,
			new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		MobClickCppHelper.init(this);

        /**
         *
         * ActivityCreate call defaultSDK().lifeCycle()
         */
        UCGameSdk.defaultSdk().lifeCycle(this, ActivityLifeCycle.LIFE_ON_CREATE);

        /**
         * 在主线程中处理支付与退出消息
         */
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Runs on the main thread, because this handler is built inside onCreate; callers
                // on other threads reach the SDKs only through it.
                switch (msg.what) {
                    case ID_PAYMENT:
                        Intent data = new Intent();
                        data.putExtra("app_name", "宝宝认形状");
                        // The message object must be a non-null String, because a switch on a null
                        // String throws NullPointerException inside the handler.
                        String productCode = (String) msg.obj;

                        // Maps the product code to an amount and name: for example "003" gives
                        // order_amount "2" and product_name "形状表"; any other code sends only
                        // app_name.
                        switch (productCode) {
                            case "001":
                                data.putExtra("order_amount", "3");
                                data.putExtra("product_name", "认形状");
                                break;
                            case "002":
                                data.putExtra("order_amount", "3");
                                data.putExtra("product_name", "考形状");
                                break;
                            case "003":
                                data.putExtra("order_amount", "2");
                                data.putExtra("product_name", "形状表");
                                break;
                            case "004":
                                data.putExtra("order_amount", "5");
                                data.putExtra("product_name", "特惠优购");
                                break;
                            default:
                                break;
                        }
                        // Payment results come back through the PayListener singleton; an
                        // exception thrown by the pay call itself is only printed.
                        try {
                            SDKCore.pay(AppActivity.mActivity, data, PayListener.getInstance());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case ID_EXITGAME:
                        // exit() is an instance method, reachable here because the handler is an
                        // inner class of this activity.
                        exit();
                        break;
                    default:
                        break;
                }


            }
        };


    }
    /**
     * Called from onCreate before super.onCreate; the callbacks are registered first and init() is
     * then called with an empty Bundle, and an exception from init is logged rather than rethrown.
     */
    private void sdkinit() {
        Log.d("ddd", "AppActivityon:sdkinit");
        // Callback slot 1 receives mInitSdkCallbackListener, which shows a toast on error; slot 0
        // only logs the status code and message.
        UCGameSdk.defaultSdk().setCallback(1,mInitSdkCallbackListener);

        UCGameSdk.defaultSdk().setCallback(0, new UCCallbackListener<String>(){

            @Override
            public void callback(int statuscode, String msg) {
                switch (statuscode) {
                    case 0:
                        //处理正常状况
                        Log.d("ddd", "UCGameSDKStatusCode.SUCCESS");
                        break;

                    default:
                        // 其它状况
                        Log.d("ddd", "AppActivityon:sdkinit msg=" + (TextUtils.isEmpty(msg)?"SDK occur error!":msg));
                        break;
                }
            }
        });

        try {
            Bundle payInitData = new Bundle();
            UCGameSdk.defaultSdk().init(this, payInitData);
        } catch (Exception e) {
            Log.e("ddd", "AppActivityon:sdkinit failed", e);
        }
    }
    /**
     * Hands exit to UCGameSdk; status 10 is the only status that ends the game, the others leave
     * it running.
     */
    private void exit() {
        UCGameSdk.defaultSdk().exit(this, new UCCallbackListener<String>() {

            @Override
            public void callback(int statuscode, String data) {
                switch (statuscode) {
                    // Order matters: the SDK is told about destroy first, then the activity
                    // finishes, then the process is killed so no native engine state survives.
                    case 10:
                    {
                        //在回调中回收Activity
                        UCGameSdk.defaultSdk().lifeCycle(AppActivity.this, ActivityLifeCycle.LIFE_ON_DESTROY);
                        AppActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

        });
    }
    /**
     * Requires onCreate to have run, since m_handler is null until then; the SDK exit dialog then
     * runs on the main thread.
     */
    public static void exitGame() {
        Message msg = new Message();
        msg.what = ID_EXITGAME;
        m_handler.sendMessage(msg);
    }


    /**
     * Each focus change re-requests fixed landscape, replacing the sensor orientation requested in
     * onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
	{
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onWindowFocusChanged(hasFocus);
	}
    @Override
    protected void onPause() {
        super.onPause();
        UCGameSdk.defaultSdk().lifeCycle(this, ActivityLifeCycle.LIFE_ON_PAUSE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UCGameSdk.defaultSdk().lifeCycle(this, ActivityLifeCycle.LIFE_ON_RESUME);
    }

    /**
     * Pairs with registerReceiver in onCreate, so download-complete broadcasts stop reaching this
     * activity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mCompleteReceiver);
        super.onDestroy();
    }

    /**
     * On success nothing is done; on error the SDKError text is shown in a long toast on the UI
     * thread.
     */
    private SDKCallbackListener mInitSdkCallbackListener = new SDKCallbackListener() {
        @Override
        public void onSuccessful(int code, Response response) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {

                }
            });
        }
        @Override
        public void onErrorResponse(final SDKError error) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(AppActivity.this, "支付初始化失败!  " + String.valueOf(error), Toast.LENGTH_LONG).show();
                }
            });
        }
    };
	public static String getConfigOnLine(){
		return configOnLine;
	}
	
	/** <<-- Payment-->> */
	public static void miPay(String source) {
        // Queues the product code for m_handler, so payment starts on the main thread whatever
        // thread calls this.
        Message msg = new Message();
        msg.obj = source;
        msg.what = ID_PAYMENT;
        m_handler.sendMessage(msg);
	}
	/**
	 * Queues the same ID_PAYMENT message as the single-argument form.
	 */
	public static void miPay(String source, boolean af) {

        Message msg = new Message();
        msg.obj = source;
        msg.what = ID_PAYMENT;
        m_handler.sendMessage(msg);
	}

	/**
	 * Read-and-reset: returns the stored value and sets it back to -1, so a second call before a
	 * new result returns -1.
	 */
	public static int getPaymentState() {
		int i = PAYMENT_STATE;
		PAYMENT_STATE = -1;
		return i;
	}

    private boolean detectOpenGLES20() {
        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the high 16 bits, so 0x20000 is version 2.0
        // and any higher version also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser arguments are red, green, blue, alpha, depth and stencil sizes: RGB565
        // colour, no alpha, 16-bit depth and an 8-bit stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
	public String getHostIpAddress(){
		//获得WifiManager，并用一个对象info保存当前连接的wifi信息  
        WifiManager wifiService = (WifiManager) getSystemService(WIFI_SERVICE);  
        WifiInfo wifiinfo = wifiService.getConnectionInfo();  
        //获取当前IP地址  
        int address = wifiinfo.getIpAddress();
        return (address & 0xFF)+ "."+ ((address >>> 8) & 0xFF)+ "."+ ((address >>> 16) & 0xFF)+ "." + (address >>> 24 & 0xff);  
	}
	
	public static String getLocalIpAddress(){
		return hostIPAdress;
	}
	
	/**
	 * Builds "ownPackage,match1,match2": the own package comes first, each installed package with
	 * the tested prefix other than this app follows, and the trailing comma is cut off.
	 */
	public static String getPackageInfo(){
		String allInfo = mContext.getPackageName();
		 // 定义 PackageManager 对象  
        PackageManager mPackageManager = mContext.getPackageManager();  
       // 得到已经安装的所有程序的 PackageInfo 对象  
       List<PackageInfo> mPackageInfoList = mPackageManager.getInstalledPackages(0);
       allInfo += ","; 
       for (int i=0; i<mPackageInfoList.size(); i++) {  
    	   PackageInfo mPackageInfo = mPackageInfoList.get(i); 
    	   String installedPackage = mPackageInfo.packageName;
    	   if(installedPackage.startsWith("com.zeyuanying") && !installedPackage.equals(mContext.getPackageName())){
    		   allInfo += installedPackage;
    		   allInfo += ",";
    	   }
       }
       // Always removes exactly one trailing comma; with no matches "a.b," becomes just "a.b".
       allInfo = allInfo.substring(0, allInfo.length()-1);
        Log.i("getPackages", allInfo);
		return allInfo;
	}
	
	public static boolean isAppInstalled(String packageName){
		Log.i("isAppInstalled", packageName);
		boolean isInstalled=false;
		PackageManager mPackageManager = mContext.getPackageManager();  
       // 得到已经安装的所有程序的 PackageInfo 对象  
       List<PackageInfo> mPackageInfoList = mPackageManager.getInstalledPackages(0);
       for (int i=0; i<mPackageInfoList.size(); i++) {  
    	   PackageInfo mPackageInfo = mPackageInfoList.get(i); 
    	   String installedPackage = mPackageInfo.packageName;
    	   // This app's own package is excluded, so asking for it returns false.
    	   if(installedPackage.equals(packageName) && !installedPackage.equals(mContext.getPackageName())){
    		   isInstalled = true;
    		   break;
    	   }
       }
		return isInstalled;
	}
	
	public static String getCurAppPackageName(){
		return mContext.getPackageName();
	}
	
	public static  void startApp(String packageName){
		 PackageManager pm = mContext.getPackageManager();
		 Log.i("startDownload", packageName);
		 Intent launchIntent = pm.getLaunchIntentForPackage(packageName);  
		 // getLaunchIntentForPackage returns null when the package is missing or has no launcher
		 // activity, and then nothing is started.
		 if(launchIntent != null)
		     mContext.startActivity(launchIntent);
	}

	@SuppressLint("NewApi")
	public static void startDownload(String params){
		Log.i("startDownload", params);
		// params must contain "="; without it indexOf returns -1 and substring(0, -1) throws. The
		// part before "=" is the app name used for the title.
		String appName = params.substring(0, params.indexOf("="));
		String packName = params.substring(params.indexOf("=")+1, params.length());

		Log.i("startDownload ", packName);

		packName = "org.cocos2dx.ProjectXingZhuang";
		final String apkUrl= HOME_URL.substring(0, HOME_URL.indexOf("/web"))+"/apk/"+packName+".apk";

		Log.i("startDownload", apkUrl);
		DownloadManager dm = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
		String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
		// Resolves and, if needed, creates the public "babyland" directory, which is the same
		// directory the request writes into, so the stored path matches the downloaded file.
		String dirName = mContext.isFolderExist("babyland");

		String filename = dirName + "/" + fileName;
		File f = new File(filename);
		// An existing file means nothing is queued or installed again; only the URL is logged.
		if (f.exists()) {
			Log.i("f.exists()", apkUrl);
		} else {
			mHandler.sendEmptyMessage(30000);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
			request.setDestinationInExternalPublicDir("babyland", fileName);

			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			String titleName = mContext.getTitlebyApkName(appName);
			request.setTitle(titleName);
			request.setDescription(titleName +"正在下载");
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			long downloadId = dm.enqueue(request);
			Log.i("....downloadId", downloadId + "");
			// Links the download id to its local path so CompleteReceiver can open the installer
			// when that download finishes.
			mCompleteReceiver.mMapPath.put(Long.valueOf(downloadId), filename);
		}
	}

	@SuppressLint("NewApi")
	public void downloadApk(String apkUrl) {
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE); // 获取系统DownloadManager服务
		String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
		String dirName = "babyland";
		// 判断目录是否存在，不存在则创建一个
		String dir = isFolderExist(dirName);
		// Unlike startDownload, the title comes from the URL's file name, and the APK is saved as
		// title + ".apk", for example "babyland_ProjectXingZhuang.apk".
		String title = getTitlebyApkName(fileName);
		
		String apkName = title + ".apk";
		String filename = dir + "/" + apkName;
		
		mHandler.sendEmptyMessage(30000);
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
		request.setDestinationInExternalPublicDir(dirName, apkName);

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setTitle(title);
		request.setDescription(title + "正在下载中");
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		long downloadId = dm.enqueue(request);
		Log.i("getTitlebyApkName filename", downloadId+"");
		mCompleteReceiver.mMapPath.put(Long.valueOf(downloadId), filename);
	}

	/**
	 * The name must contain a "."; otherwise lastIndexOf returns -1 and substring throws.
	 */
	private String getTitlebyApkName(String apkName) {
		// Trims the extension, then the part after the last dot is kept:
		// "org.cocos2dx.ProjectXingZhuang.apk" gives "babyland_ProjectXingZhuang".
		String title = apkName.substring(0, apkName.lastIndexOf(".")).trim();
		title = "babyland_" + title.substring(title.lastIndexOf(".")+1).trim();
		Log.i("getTitlebyApkName", title);
		Log.i("getTitlebyApkName", " " + title.length());
		return title;		
	}
	/**
	 * Returns the absolute path of the public external directory with this name and creates it
	 * when it is missing; the result of mkdirs is not checked.
	 */
	private String isFolderExist(String folderName) {
		File f = Environment.getExternalStoragePublicDirectory(folderName);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}
	/**
	 * Inner (non-static) class, so downComplete can call the activity's startActivity.
	 */
	class CompleteReceiver extends BroadcastReceiver {
        /**
         * 存放对应下载ID及下载文件的路径
         */
        public Map<Long, String> mMapPath = Collections.synchronizedMap(new HashMap<Long, String>());

        /**
         * Runs for every finished download in the system; ids not recorded in mMapPath, including
         * the -1 default, are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * get the id of the finished download and install the file
             * stored for it
             **/
            long completeDownloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String fileName = mMapPath.get(Long.valueOf(completeDownloadId));
            if (fileName != null)
                downComplete(fileName);
        }

        /**
         * 下载完成后调用系统安装器进行安装
         */
        private void downComplete(String fileName) {
            // FLAG_ACTIVITY_NEW_TASK lets the installer open as its own task; the intent carries a
            // file URI with the APK MIME type.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory("android.intent.category.DEFAULT");
            intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
			startActivity(intent);
        }
	}
	
	/**
	 * Reads the channel from the first APK entry whose name starts with "META-INF/channel"; on an
	 * I/O error or when there is no such entry, ret stays "".
	 */
	public static String getChannel(){
		ApplicationInfo appinfo = mContext.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String ret = "";
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entryName.startsWith("META-INF/channel")) {
					ret = entryName;
					break;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Returns everything after the first underscore: "META-INF/channel_abc_1" splits into
		// three parts and returns "abc_1"; "" or a name without "_" gives one part and returns "".
		String[] split = ret.split("_");
		Log.i("getChannel", "getChannel "+ret);
		if (split != null && split.length >= 2) {
            return ret.substring(split[0].length() + 1);
        }else{
        	return "";
        }
	}
	
	public static void setChannel(String channel) {
		Log.i("setChannel", channel);
	}

	/**
	 * Only sends 40000 to mHandler, which shows the "installed" toast.
	 */
	public void setDownloadMessage(){
		mHandler.sendEmptyMessage(40000);
	}
	
	/**
	 * Does nothing unless onCreate has run and the web view helper exists; the new web view's
	 * index is kept in s_nCurIndex and used for loading HOME_URL and setting the "http" scheme.
	 */
	public static void startWebViewActivity(){
		Log.i("startWebViewActivity", "startWebViewActivity");
		if(mContext != null && mContext.mWebViewHelper != null){
			Log.i("startWebViewActivity", "mWebViewHelper");
			s_nCurIndex = mContext.mWebViewHelper.createWebView();
			mContext.mWebViewHelper.loadUrl(s_nCurIndex,HOME_URL);
			mContext.mWebViewHelper.setJavascriptInterfaceScheme(s_nCurIndex,"http");
		}

    }
	
	public static void log(String title, String content) { 
		Log.i(title, content);
	} 
	
	public static String getPhoneModel() { 
		Log.i("lin=MODEL", Build.MODEL);
		return Build.MODEL;
	}

    private native int pointsBalanceChange(String str, int pv,String keykey);
    private static native boolean nativeIsLandScape();
    private static native boolean nativeIsDebug();
}
