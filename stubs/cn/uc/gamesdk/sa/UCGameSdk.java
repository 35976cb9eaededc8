/*
 * Stand-in for the UC game SDK, a sign-in and billing service that no registry serves.
 * init reports success through the listeners given to setCallback, lifeCycle logs each step,
 * and exit answers 10 (the player confirmed).
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.gamesdk.sa.iface.open.UCCallbackListener;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;

import java.util.Map;
import java.util.TreeMap;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk SDK = new UCGameSdk();
    private final Map<Integer, Object> callbacks = new TreeMap<Integer, Object>();

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void setCallback(int type, Object listener) {
        callbacks.put(type, listener);
    }

    @SuppressWarnings("unchecked")
    public void init(Activity activity, Bundle data) {
        Log.i(TAG, "init");
        for (Object listener : callbacks.values()) {
            if (listener instanceof UCCallbackListener) {
                ((UCCallbackListener<String>) listener).callback(0, "init");
            } else if (listener instanceof SDKCallbackListener) {
                ((SDKCallbackListener) listener).onSuccessful(0, new Response());
            }
        }
    }

    public void lifeCycle(Activity activity, ActivityLifeCycle step) {
        Log.i(TAG, "lifeCycle " + step);
    }

    public void exit(Activity activity, UCCallbackListener<String> listener) {
        Log.i(TAG, "exit");
        listener.callback(10, "exit");
    }
}
