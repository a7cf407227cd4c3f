package com.soltevan.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.soltevan.stubs.CameraDevices;
import com.soltevan.stubs.ShadowImageCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** MainActivity with the permissions granted, on the stand-in camera device. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private MainActivity activity;
    private Sensor accelerometer;

    @Before
    public void startWithPermissions() throws Exception {
        CameraDevices.install();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Clicks.waitOutLastClick();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_BACK_CAMERA)));
    }

    @After
    public void shutDownCameraX() throws Exception {
        // CameraX is kept per process, and each test is a fresh start of the app.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.shutdown();
        assertTrue(waitFor(shutdown::isDone));
    }

    @Test
    public void switchCameraRebindsOnTheOtherLens() throws Exception {
        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_FRONT_CAMERA)));
        assertFalse(isOpen(CameraSelector.DEFAULT_BACK_CAMERA));
        activity.findViewById(R.id.switch_camera).performClick();
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_BACK_CAMERA)));
    }

    @Test
    public void captureShowsTheCroppedPhotoAndIgnoresAFastSecondPress() {
        activity.findViewById(R.id.capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SavePhotoDialog dialog = (SavePhotoDialog) activity.getSupportFragmentManager().findFragmentByTag("photos");
        ImageView photo = dialog.getView().findViewById(R.id.photo_view);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());

        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        activity.findViewById(R.id.capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在处理", ShadowToast.getTextOfLatestToast());
        int dialogs = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            dialogs += fragment instanceof SavePhotoDialog ? 1 : 0;
        }
        assertEquals(1, dialogs);
    }

    @Test
    public void aShotThatFailsReachesTheListenerAsNull() {
        ShadowImageCapture.failNextShot = true;
        activity.findViewById(R.id.capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("照片为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tiltSetsTheCaptureRotation() throws Exception {
        Field helper = MainActivity.class.getDeclaredField("_helper");
        Field imageCapture = CameraXHelper.class.getDeclaredField("_imageCapture");
        helper.setAccessible(true);
        imageCapture.setAccessible(true);
        ImageCapture capture = (ImageCapture) imageCapture.get(helper.get(activity));
        int[][] degreesToRotation = {{44, Surface.ROTATION_0}, {45, Surface.ROTATION_270}, {134, Surface.ROTATION_270},
                {135, Surface.ROTATION_180}, {224, Surface.ROTATION_180}, {225, Surface.ROTATION_90},
                {314, Surface.ROTATION_90}, {315, Surface.ROTATION_0}};
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        for (int[] pair : degreesToRotation) {
            // OrientationEventListener reads the tilt from the gravity's x and y.
            double tilt = Math.toRadians(pair[0]);
            float[] gravity = {(float) -Math.sin(tilt) * 9.8f, (float) Math.cos(tilt) * 9.8f, 0};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            assertEquals("tilt " + pair[0], pair[1], capture.getTargetRotation());
        }
    }

    private static boolean isOpen(CameraSelector selector) {
        try {
            CameraState state = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
                    .getCameraInfo(selector).getCameraState().getValue();
            return state != null && state.getType() == CameraState.Type.OPEN;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
