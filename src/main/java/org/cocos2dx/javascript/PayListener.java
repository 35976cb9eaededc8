/*
 * Records the pay SDK's answer in the static AppActivity.PAYMENT_STATE, which the game reads back.
 * A success sets it to 1. An error sets it to 0 and shows a long toast with the error text.
 * Callers share one instance through getInstance(). setContext must run before any error arrives,
 * because the error path uses mActivity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.widget.Toast;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

/**
 * 接收UC支付结果, 供游戏通过 AppActivity.getPaymentState() 读取
 */
public class PayListener implements SDKCallbackListener {
    private static PayListener mInstance = null;
    private Activity mActivity = null;

    public static PayListener getInstance() {
        if (mInstance == null) {
            mInstance = new PayListener();
        }
        return mInstance;
    }

    public void setContext(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onSuccessful(int code, Response response) {
        AppActivity.PAYMENT_STATE = 1;
    }

    @Override
    public void onErrorResponse(final SDKError error) {
        AppActivity.PAYMENT_STATE = 0;
        // Callbacks may come from any thread, so the toast is posted to the activity's UI thread.
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mActivity, "支付失败!  " + String.valueOf(error), Toast.LENGTH_LONG).show();
            }
        });
    }
}
