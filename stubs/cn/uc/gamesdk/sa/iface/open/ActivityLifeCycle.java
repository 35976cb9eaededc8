/*
 * Stand-in for the UC game SDK's life-cycle steps (not served by any registry).
 */
package cn.uc.gamesdk.sa.iface.open;

public enum ActivityLifeCycle {
    LIFE_ON_CREATE, LIFE_ON_PAUSE, LIFE_ON_RESUME, LIFE_ON_DESTROY
}
