package com.soltevan.p;

import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

final class Clicks {
    /**
     * CommonUtil keeps its last click in a static field, while Robolectric's clock restarts with
     * every test: moves the clock past that click's window, so the next click is not a fast one.
     */
    static void waitOutLastClick() throws ReflectiveOperationException {
        Field last = CommonUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        long wait = last.getLong(null) + 2600 - ShadowSystem.currentTimeMillis();
        if (wait > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
        }
    }
}
