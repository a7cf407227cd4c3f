/*
 * Base for the camera screen tests. Before each test it registers a back and a front camera and an
 * accelerometer, grants the camera and storage permissions, launches MainActivity and waits until
 * the back camera is open; after each test it shuts CameraX down. Subclasses use controller and
 * activity for the running screen, capture() to press the shutter, and waitFor() with isOpen() to
 * wait on CameraX while the main looper keeps running.
 */
package com.soltevan.p;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.soltevan.stubs.CameraDevices;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.util.function.BooleanSupplier;

/** MainActivity launched with the permissions granted, on the stand-in camera device. */
abstract class CameraScreen {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Registered with the sensor manager so that MainActivity's tilt listener has a sensor;
     * CameraTest sends readings through it.
     */
    protected Sensor accelerometer;

    @Before
    public void startWithPermissions() throws Exception {
        CameraDevices.install();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(accelerometer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears the click window left by an earlier test before the app is launched.
        Clicks.waitOutLastClick();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(waitFor(() -> isOpen(CameraSelector.DEFAULT_BACK_CAMERA)));
    }

    @After
    public void shutDownCameraX() throws Exception {
        // CameraX is kept per process, and each test is a fresh start of the app.
        ListenableFuture<Void> shutdown = ProcessCameraProvider.shutdown();
        assertTrue(waitFor(shutdown::isDone));
    }

    /** Presses capture once the last click's window is over; returns the dialog it opens. */
    protected SavePhotoDialog capture() throws ReflectiveOperationException {
        Clicks.waitOutLastClick();
        activity.findViewById(R.id.capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog was shown, as after a failed shot.
        return (SavePhotoDialog) activity.getSupportFragmentManager().findFragmentByTag("photos");
    }

    protected static boolean isOpen(CameraSelector selector) {
        try {
            CameraState state = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
                    .getCameraInfo(selector).getCameraState().getValue();
            return state != null && state.getType() == CameraState.Type.OPEN;
        } catch (Exception e) {
            // Wrapped unchecked so the check fits a BooleanSupplier lambda, and any failure ends
            // the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls up to 250 times, idling the main looper before each check and sleeping 20 ms after a
     * miss: about 5 s of sleep at most before returning false.
     */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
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
