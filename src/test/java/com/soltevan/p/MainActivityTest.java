/*
 * Launches MainActivity with no permissions granted and checks the permission request it makes at
 * startup. A denied camera permission must close the screen, whether or not Android would ask
 * again. Back must leave only when pressed twice within 2000 ms.
 */
package com.soltevan.p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launches MainActivity from the manifest, as the host does, and answers its permission request. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void asksForCameraAndStoragePermissions() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Array equality: the three permissions must be asked for in this order.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsCloseTheScreen() {
        for (boolean askAgain : new boolean[]{false, true}) {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // askAgain makes a RATIONALE result, else DENY.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Denying CAMERA alone is enough, though storage is granted.
            activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{
                    PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A device's clock is far past the first window; Robolectric's starts near 0.
        for (int wait : new int[]{3000, 2001}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
            // Cleared so the toast read belongs to this press.
            ShadowToast.reset();
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
        // Exactly 2000 ms after the last press still counts as within the window, so this press
        // finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
