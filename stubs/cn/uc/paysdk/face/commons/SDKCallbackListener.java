/*
 * Stand-in for the UC pay SDK's answer type (not served by any registry).
 */
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {
    void onSuccessful(int code, Response response);

    void onErrorResponse(SDKError error);
}
