/*
 * Treats a click as fast when it comes within 2600 ms of the last accepted click; only accepted
 * clicks reset the timer.
 */
package com.soltevan.p;

public class CommonUtil {
    private static long lastClickTime;
    /**
     * 防止短时间内连续点击同一个按钮
     */
    public synchronized static boolean isFastClick() {
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - lastClickTime) < 2600) {
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }
}
