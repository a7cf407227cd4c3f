/*
 * Shows a captured bitmap in a dialog, asks for an 18-character ID number, and saves the bitmap as
 * a JPEG named after that number in a hnzr folder. The file is then registered with the media
 * store: API 29 and up copy it into DCIM/hnzr through MediaStore, while older versions have
 * MediaScannerConnection index it in place. Either route reports back through mHandler, which
 * shows a toast and dismisses the dialog. setPhoto must run after the view exists and before the
 * save button is pressed.
 */
package com.soltevan.p

import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileUtils
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLConnection

class SavePhotoDialog: DialogFragment() {
    /**
     * These two codes are only compared inside mHandler's callback, where they choose which toast
     * to show before dismissing.
     */
    private val SAVE_PIC_SUCCESS = 101
    private val SAVE_PIC_FAIL = 102
    /**
     * Assigned in onCreate and always ends with a separator, so saveBitmap can join a file name to
     * it directly.
     */
    private var SAVE_ROOT_PATH : String? = null
    /**
     * Assigned only by setPhoto, and the save click reads it, so setPhoto must be called before
     * saving.
     */
    private lateinit var _photo : Bitmap

    /**
     * The Handler binds to the Looper of the thread that constructs the fragment, so the scanner
     * callback below, which may arrive on another thread, still shows its toast and dismisses on
     * that thread.
     */
    private val mHandler = Handler(Handler.Callback { message ->
        if (message.what == SAVE_PIC_SUCCESS) {
            Toast.makeText(context, "图片保存成功", Toast.LENGTH_SHORT).show()
            dismiss()
        } else if (message.what == SAVE_PIC_FAIL) {
            Toast.makeText(context, "保存失败,请重新拍照保存", Toast.LENGTH_SHORT).show()
            dismiss()
        }
        // Returning true marks every message as handled, including codes that match neither
        // branch.
        true
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.app_dialog)
        // Below API 29 the folder sits under the shared external storage root, and from 29 on
        // under the app's own external files directory; both paths require the fragment to be
        // attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val path = Environment.getExternalStorageDirectory()
            SAVE_ROOT_PATH = "${path.path}${File.separator}hnzr${File.separator}"
        } else {
            SAVE_ROOT_PATH = "${getContext()!!.getExternalFilesDir(null)!!.absolutePath}${File.separator}hnzr${File.separator}"
        }

        if (TextUtils.isEmpty(SAVE_ROOT_PATH)) {
            Toast.makeText(getContext(), "获取路径失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_save_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.save_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(clickedView: View) {
                if (CommonUtil.isFastClick()) {
                    Toast.makeText(getContext(), "正在处理", Toast.LENGTH_SHORT).show()
                    return
                }
                // This reads the outer view captured from onViewCreated, not clickedView, which is
                // the button itself.
                var identification_str = view.findViewById<EditText>(R.id.edit_id_card).text.toString().trim()

                if (identification_str.isEmpty()) {
                    Toast.makeText(getContext(), "请录入身份证号！", Toast.LENGTH_SHORT).show()
                    return
                }

                // Numbers shorter than 18 characters stop here, and anything longer is passed on
                // to IdCardUtil for checking.
                if (identification_str.length < 18) {
                    Toast.makeText(getContext(), "身份证号长度错误！", Toast.LENGTH_SHORT).show()
                    return
                }

                val isValid = IdCardUtil.isIDNumber(identification_str)

                if (!isValid) {
                    Toast.makeText(getContext(), "身份证号格式错误！", Toast.LENGTH_SHORT).show()
                    return
                } else {
                    // mkdirs creates the whole hnzr chain when it is missing.
                    val saveFolder = File(SAVE_ROOT_PATH!!)

                    if (!saveFolder.exists()) {
                        // 创建文件夹
                        saveFolder.mkdirs()
                    }
                    // An ID such as 11010519491231002X becomes 11010519491231002X.jpg, so saving
                    // the same ID again replaces the earlier photo.
                    saveBitmap("${identification_str}.jpg", _photo)
                }
            }
        })

        dialog?.window?.setDimAmount(0.6f)
    }

    fun setPhoto(photo : Bitmap) {
        _photo = photo
        // view!! requires onCreateView to have run already, and it throws if setPhoto is called
        // earlier.
        val imageView = view!!.findViewById<ImageView>(R.id.photo_view)
        imageView.setImageBitmap(_photo)
    }

    private fun saveBitmap(bitmapName: String, bitmap: Bitmap) {
        val file = File(SAVE_ROOT_PATH,bitmapName)
        // Deleting the old file first means a save with a repeated ID overwrites it.
        if(file.exists()){
            file.delete()
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
            }

            // The file is registered only after a successful write; on IOException a toast is
            // shown and the dialog stays open.
            scanFile(file)
        } catch (e: IOException) {
            Toast.makeText(getContext(), "保存失败 "+e.message, Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    private fun scanFile(file: File) {
        val fileName = file.name
        val mimeType = getMimeType(file)
        // On Q and later the JPEG is copied into DCIM/hnzr through MediaStore, and the file under
        // the app directory is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType)
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "hnzr" + File.separator)
            val contentResolver = getContext()!!.contentResolver
            // Remove any earlier gallery entry with the same name before inserting the new one
            val count = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?", arrayOf(fileName))
            // Logs how many earlier gallery rows with this name were removed.
            System.out.println("lhp " + count)
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // A null Uri means the row could not be created, so the dialog reports failure and
            // closes.
            if (uri == null) {
                mHandler.sendEmptyMessage(SAVE_PIC_FAIL)
                return
            }
            try {
                contentResolver.openOutputStream(uri)!!.use { outputStream ->
                    FileInputStream(file).use { inputStream -> FileUtils.copy(inputStream, outputStream) }
                }
                // Success is sent only after the copy has finished and both streams are closed.
                mHandler.sendEmptyMessage(SAVE_PIC_SUCCESS)
            } catch (e: IOException) {
                e.printStackTrace()
                // The half-written gallery row goes, and the dialog reports failure and closes.
                contentResolver.delete(uri, null, null)
                mHandler.sendEmptyMessage(SAVE_PIC_FAIL)
            }

        } else {
            // On older versions the scanner indexes the file where it already is, and success is
            // sent on completion even when the returned uri is null.
            MediaScannerConnection.scanFile(getContext(), arrayOf<String>(file.getPath()), arrayOf<String>(mimeType),
                    object : MediaScannerConnection.OnScanCompletedListener {
                        override fun onScanCompleted(path: String, uri: Uri?) {
                            System.out.println("lhp $path")
                            mHandler.sendEmptyMessage(SAVE_PIC_SUCCESS)
                        }
                    })
        }
    }

    private fun getMimeType(file: File): String {
        // The type comes from the file extension through the platform's file-name map, so a ".jpg"
        // name maps to image/jpeg.
        return URLConnection.getFileNameMap().getContentTypeFor(file.name)
    }
}
