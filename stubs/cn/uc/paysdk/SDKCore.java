/*
 * Stand-in for the UC pay SDK, a billing service that no registry serves.
 * It logs the order it is given and always answers unpaid, through onErrorResponse.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

public class SDKCore {
    private static final String TAG = "SDKCore";

    public static void pay(Activity activity, Intent data, SDKCallbackListener listener) {
        Log.i(TAG, "pay app_name=" + data.getStringExtra("app_name")
                + " order_amount=" + data.getStringExtra("order_amount")
                + " product_name=" + data.getStringExtra("product_name"));
        listener.onErrorResponse(new SDKError("unpaid"));
    }
}
