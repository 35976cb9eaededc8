/*
 * Stand-in for the UC game SDK's callback type (not served by any registry).
 */
package cn.uc.gamesdk.sa.iface.open;

public interface UCCallbackListener<T> {
    void callback(int statuscode, T data);
}
