/*
 * Gives a host screen a 16:9 live preview and still shots from the back or front lens through
 * CameraX. initCamera waits for the camera provider, builds the capture use case via
 * createUseCase, and binds it with the preview to the context's lifecycle on the main thread;
 * switchCamera flips the lens and rebinds. capture turns one JPEG shot into a rotated 480x640
 * bitmap for a CaptureListener, or into null on an exception. The lateinit capture use case is
 * shared, so capture needs a finished initCamera first.
 */
package com.soltevan.p

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor

internal class CameraXHelper(private val _context: Context, private val _preview: PreviewView) {

    /**
     * Main-thread executor, so provider setup and capture callbacks both run on the UI thread.
     */
    private val _executor: Executor = ContextCompat.getMainExecutor(_context)
    private lateinit var _providerFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var _imageCapture: ImageCapture
    /**
     * Lens read by initCamera's selector; only switchCamera changes it.
     */
    private var _lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * The one tilt listener in use; a rebind replaces it, and the host screen's destruction stops
     * it.
     */
    private var _orientationListener: OrientationEventListener? = null

    init {
        (_context as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) _orientationListener?.disable()
        })
    }

    fun initCamera() {
        _providerFuture = ProcessCameraProvider.getInstance(_context)
        // Runs once the provider future completes; until then _imageCapture is unset and capture
        // would throw.
        _providerFuture.addListener({
            val provider = _providerFuture.get()
            val preview = Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build()
            val selector = CameraSelector.Builder().requireLensFacing(_lensFacing).build()
            // Must come before bindToLifecycle, which takes the freshly built _imageCapture.
            createUseCase()
            // Unbinding first lets a repeated call, as from switchCamera, rebind with the other
            // lens.
            provider.unbindAll()
            // The context must be a LifecycleOwner, such as an activity, or this cast throws.
            provider.bindToLifecycle(_context as LifecycleOwner, selector, _imageCapture, preview)
            preview.setSurfaceProvider(_preview.surfaceProvider)
        }, _executor)
    }

    private fun createUseCase() {
        _imageCapture = ImageCapture.Builder().setFlashMode(ImageCapture.FLASH_MODE_AUTO).setTargetAspectRatio(AspectRatio.RATIO_16_9).setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
        _imageCapture.setTargetRotation(Surface.ROTATION_90)
        val listener = object : OrientationEventListener(_context) {
            override fun onOrientationChanged(orientation: Int) {
                // Maps device tilt in degrees to a Surface rotation: 90 gives ROTATION_270, 180
                // gives ROTATION_180, 270 gives ROTATION_90, and anything else, including 0, 330
                // or -1, gives ROTATION_0.
                val rotation = if (45 <= orientation && 134 >= orientation) {
                    Surface.ROTATION_270
                } else if (135 <= orientation && 224 >= orientation) {
                    Surface.ROTATION_180
                } else if (225 <= orientation && 314 >= orientation) {
                    Surface.ROTATION_90
                } else Surface.ROTATION_0
                // Later shots report this through rotationDegrees, which the capture path applies
                // to the bitmap.
                _imageCapture.targetRotation = rotation
            }
        }
        _orientationListener?.disable()
        _orientationListener = listener
        listener.enable()
    }

    fun switchCamera() {
        _lensFacing = if (_lensFacing == CameraSelector.LENS_FACING_BACK)
            CameraSelector.LENS_FACING_FRONT
        else CameraSelector.LENS_FACING_BACK
        initCamera()
    }

    fun capture(listener: CaptureListener) {
        _imageCapture.takePicture(_executor, object : ImageCapture.OnImageCapturedCallback() {

            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    val planes = image.planes
                    // Plane 0 holds the encoded JPEG bytes of the shot.
                    val buffer = planes[0].buffer
                    buffer.flip()
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    //按拍摄角度旋转图片
                    val matrix = Matrix()
                    matrix.setRotate(image.imageInfo.rotationDegrees.toFloat())
                    // A 1920x1080 frame with rotationDegrees 90 becomes 1080x1920; the crop then
                    // scales it and keeps the centered 480x640 area.
                    var newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    //裁剪图片
                    newBitmap = ThumbnailUtils.extractThumbnail(newBitmap, 480, 640)
                    //回收原始bitmap
                    bitmap.recycle()
                    val arrayOutputStream = ByteArrayOutputStream()
                    //压缩为JPEG
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, arrayOutputStream)
                    val option = BitmapFactory.Options()
                    // Decoding the compressed bytes gives the listener a bitmap matching the
                    // 480x640 JPEG.
                    val decodeBitmap = BitmapFactory.decodeByteArray(arrayOutputStream.toByteArray(), 0, arrayOutputStream.size(), option)
                    listener.onCapture(decodeBitmap)
                    arrayOutputStream.close()
                    image.close()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    image.close()
                    // Any failure in these steps reaches the listener as null instead of a bitmap.
                    listener.onCapture(null)
                }
            }

        })
    }
}
