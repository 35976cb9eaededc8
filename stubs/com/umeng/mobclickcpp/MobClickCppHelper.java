/*
 * Stand-in for Umeng's analytics helper, which no registry serves: it sends nothing, only logs.
 */
package com.umeng.mobclickcpp;

import android.content.Context;
import android.util.Log;

public class MobClickCppHelper {
    public static void loadLibrary() {
    }

    public static void init(Context context) {
        Log.i("MobClickCppHelper", "init " + context.getPackageName());
    }
}
