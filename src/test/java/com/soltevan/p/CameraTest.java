/*
 * Runs on the camera screen launched by CameraScreen. It checks lens switching and how long the
 * tilt listener lives, and the photo shown after a capture with a fast second press ignored. It
 * also checks that a shot without data ends in a toast with every image closed, and which capture
 * rotation accelerometer tilt chooses.
 */
package com.soltevan.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.fragment.app.Fragment;

import com.soltevan.stubs.ShadowImageCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends CameraScreen {
    @Test
    public void switchCameraRebindsOnTheOtherLens() throws Exception {
        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_FRONT_CAMERA)));
        // The back camera is closed once the front one is open.
        assertFalse(isOpen(CameraSelector.DEFAULT_BACK_CAMERA));
        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_BACK_CAMERA)));
        // Tilt is followed by one listener, until the screen is destroyed.
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.destroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void captureShowsTheCroppedPhotoAndIgnoresAFastSecondPress() throws Exception {
        SavePhotoDialog dialog = capture();
        ImageView photo = dialog.getView().findViewById(R.id.photo_view);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The shot is a 1920x1080 frame; the dialog shows a 480x640 bitmap made from it.
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());

        // The second press comes 2000 ms after the first, within the 2600 ms that
        // Clicks.waitOutLastClick clears, so it only shows a toast.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        activity.findViewById(R.id.capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在处理", ShadowToast.getTextOfLatestToast());
        // Counts dialogs by type, so a second SavePhotoDialog under any tag would be caught.
        int dialogs = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            dialogs += fragment instanceof SavePhotoDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);
    }

    @Test
    public void aShotThatFailsReachesTheListenerAsNull() throws Exception {
        // The next shot comes without a plane; the app shows a toast.
        ShadowImageCapture.failNextShot = true;
        capture();
        assertEquals("照片为空", ShadowToast.getTextOfLatestToast());
        // Zero open images shows the app closed the failed shot too.
        assertEquals(0, ShadowImageCapture.openImages);
    }

    @Test
    public void tiltSetsTheCaptureRotation() throws Exception {
        // Reads the private helper and its ImageCapture by reflection, since the use case holds
        // the target rotation.
        Field helper = MainActivity.class.getDeclaredField("_helper");
        Field imageCapture = CameraXHelper.class.getDeclaredField("_imageCapture");
        helper.setAccessible(true);
        imageCapture.setAccessible(true);
        ImageCapture capture = (ImageCapture) imageCapture.get(helper.get(activity));
        // Pairs straddle each boundary at 45, 135, 225 and 315 degrees: 44 gives ROTATION_0, 45
        // gives ROTATION_270, and so on round the circle.
        int[][] degreesToRotation = {{44, Surface.ROTATION_0}, {45, Surface.ROTATION_270}, {134, Surface.ROTATION_270},
                {135, Surface.ROTATION_180}, {224, Surface.ROTATION_180}, {225, Surface.ROTATION_90},
                {314, Surface.ROTATION_90}, {315, Surface.ROTATION_0}};
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        for (int[] pair : degreesToRotation) {
            // OrientationEventListener reads the tilt from the gravity's x and y.
            double tilt = Math.toRadians(pair[0]);
            // At 90 degrees, for example, gravity is x = -9.8 and y = 0.
            float[] gravity = {(float) -Math.sin(tilt) * 9.8f, (float) Math.cos(tilt) * 9.8f, 0};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            // Read straight after sending, so the rotation must be set while the event is handled;
            // the message names the failing tilt.
            assertEquals("tilt " + pair[0], pair[1], capture.getTargetRotation());
        }
    }
}
