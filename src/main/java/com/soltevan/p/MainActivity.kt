/*
 * Entry screen that requests camera and storage permissions and, only once they are granted,
 * builds the camera helper and wires the capture and lens-switch buttons. Each capture opens a
 * SavePhotoDialog at once and fills it through setPhoto when the helper's callback delivers a
 * bitmap. Back needs two presses within two seconds to close the screen.
 */
package com.soltevan.p

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.view.PreviewView
import androidx.lifecycle.Observer
import com.soltevan.livepermission.LivePermission
import com.soltevan.livepermission.PermissionResult

class MainActivity : AppCompatActivity() {
    /**
     * Null until permission is granted and initView runs, which is why the click handlers check
     * it.
     */
    internal var _helper: CameraXHelper? = null
    private var lastBackTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val live = LivePermission(this)
        val result = live.request(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        result.observe(this, object : Observer<PermissionResult> {
            override fun onChanged(result: PermissionResult?) {
                if (result == null) {
                    return
                }
                // GRANT builds the view; DENY and RATIONALE close the screen; other results are
                // ignored.
                when (result) {
                    PermissionResult.GRANT -> initView()
                    PermissionResult.DENY, PermissionResult.RATIONALE -> {
                        Toast.makeText(this@MainActivity, "权限被拒绝", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private fun initView() {
        val preview = findViewById<PreviewView>(R.id.preview_view)
        _helper = CameraXHelper(this, preview)
        _helper!!.initCamera()
        val capture = findViewById<ImageView>(R.id.capture)
        capture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When isFastClick returns true, the click only shows a toast and starts no
                // capture.
                if (CommonUtil.isFastClick()) {
                    Toast.makeText(this@MainActivity, "正在处理", Toast.LENGTH_SHORT).show()
                    return
                }
                // The dialog opens before the shot is taken; the photo arrives later through
                // setPhoto, or a toast appears instead when the bitmap is null.
                val dialog = SavePhotoDialog()
                dialog.show(supportFragmentManager, "photos")
                if (_helper == null) {
                    return
                }
                _helper!!.capture(object : CaptureListener {
                    override fun onCapture(bitmap: Bitmap?) {
                        if (bitmap != null) {
                            dialog.setPhoto(bitmap)
                        } else {
                            Toast.makeText(this@MainActivity, "照片为空", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }

        })
        val switchCamera = findViewById<ImageView>(R.id.switch_camera)
        switchCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (_helper == null) {
                    return
                }
                _helper!!.switchCamera()
            }

        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at 0 ms shows the toast; one at 1500 ms finishes; one at 2500 ms
            // shows the toast again and restarts the window.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(this, "再按一次退出APP", Toast.LENGTH_SHORT).show()
                lastBackTime = System.currentTimeMillis()
                // Returning true consumes the first press so the default back handling does not
                // run.
                return true
            } else {
                finish()
            }
        }
        return false
    }
}
