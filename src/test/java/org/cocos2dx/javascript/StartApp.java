/*
 * Starts AppActivity the way the launcher would, with setup and window focus. It then prints the
 * package, label, APK path, orientation and channel, and the whole view tree from the decor view
 * down. It ends with the SDK and analytics log lines produced during startup. The test only
 * reports what it sees and asserts nothing.
 */
package org.cocos2dx.javascript;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in its host, as the launcher does, and prints what it shows: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().windowFocusChanged(true).get();
        System.out.println("started " + activity.getPackageName() + "/" + activity.getLocalClassName()
                + ", label " + activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo())
                + ", apk " + activity.getApplicationInfo().sourceDir
                + ", orientation " + activity.getRequestedOrientation() + ", channel '" + AppActivity.getChannel() + "'");
        print(activity.getWindow().getDecorView(), "");
        // Only the UCGameSdk and MobClickCppHelper tags are printed, which leaves out the
        // framework's own log noise.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("UCGameSdk") || item.tag.equals("MobClickCppHelper")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    /**
     * Depth-first walk that prints each view with one more two-space indent per level. It shows
     * width by height and flags views that are not VISIBLE, including GONE ones, as "hidden".
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
