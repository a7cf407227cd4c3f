/*
 * Stand-in for the camera device's shots (compiled into the tests only). Robolectric never
 * delivers a camera frame, so takePicture(Executor, OnImageCapturedCallback) makes each shot from
 * a plain 1920x1080 frame as JPEG, with the rotationDegrees that CameraX gives for the capture's
 * target rotation on the bound camera. As CameraX does, the plane's buffer has been read through
 * once (for the Exif) and is handed on with its position at the end. Named in
 * robolectric.properties. Plain Robolectric graphics decode any bytes, so a failing shot comes
 * without its plane.
 */
package com.soltevan.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.CameraCaptureMetaData;
import androidx.camera.core.impl.TagBundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

@Implements(ImageCapture.class)
public class ShadowImageCapture {
    private static final int WIDTH = 1920, HEIGHT = 1080;
    /** Makes the next shot come without its plane, as from a failing device. */
    public static boolean failNextShot;
    /** Shots handed on and not yet closed. */
    public static int openImages;
    @RealObject private ImageCapture capture;

    @Implementation
    protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        int rotationDegrees = capture.getCamera().getCameraInfo().getSensorRotationDegrees(capture.getTargetRotation());
        ByteBuffer buffer = ByteBuffer.wrap(frame());
        buffer.get(new byte[buffer.remaining()]);
        ImageInfo info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, rotationDegrees, new Matrix(), CameraCaptureMetaData.FlashState.UNKNOWN.toFlashState());
        JpegImage image = new JpegImage(failNextShot ? null : buffer, info);
        failNextShot = false;
        openImages++;
        executor.execute(() -> callback.onCaptureSuccess(image));
    }

    private static byte[] frame() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private static class JpegImage implements ImageProxy {
        private final PlaneProxy[] planes;
        private final ImageInfo info;

        JpegImage(ByteBuffer buffer, ImageInfo info) {
            this.info = info;
            planes = buffer == null ? new PlaneProxy[0] : new PlaneProxy[]{new PlaneProxy() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }

        @Override public void close() { openImages--; }
        @Override public Rect getCropRect() { return new Rect(0, 0, WIDTH, HEIGHT); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getHeight() { return HEIGHT; }
        @Override public int getWidth() { return WIDTH; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return info; }
        @Override public Image getImage() { return null; }
    }
}
