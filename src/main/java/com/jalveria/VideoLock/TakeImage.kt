/*
 * Opens the camera as soon as it is created and has the photo written to a file named from the
 * current time, in a directory named from the current date. captureImage sets dateName,
 * mediaStorageDir and imageName. onActivityResult and insertImage reuse these fields to rebuild
 * the same path, so captureImage must run first. When the camera returns RESULT_OK, insertImage
 * fills a FileBean with the name, type "Break", dates, size and paths. The screen closes after any
 * result for its request code.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.support.Common
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TakeImage : AppCompatActivity() {
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    var TAKE_PHOTO_CODE: Int = 0
    private var imageName: String? = null
    private var mediaStorageDir: File? = null
    var dateName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureImage()
    }

    private fun captureImage() {
        val dateFormat = SimpleDateFormat("MMM, d yyyy hh:mm aaa", Locale.US)
        dateName = dateFormat.format(Date())
        // The directory is DATA_PATH plus TAKEIMAGE_PATH followed by dateName in Base64. NO_WRAP
        // keeps the encoded text on one line, so no newline gets into the path.
        mediaStorageDir = File(
            Common(applicationContext).DATA_PATH(),
            Common(applicationContext).TAKEIMAGE_PATH() + Base64.encodeToString(dateName.toByteArray(), Base64.NO_WRAP)
        )

        if (!mediaStorageDir!!.exists()) {
            mediaStorageDir!!.mkdirs()
        }
        // The plain Date string is kept for getFileName, while the file on disk is named by its
        // Base64 form.
        imageName = Date().toString()
        val imgName = File(mediaStorageDir,
            Base64.encodeToString(imageName!!.toByteArray(), Base64.NO_WRAP)
        )
        val photoUri = Uri.fromFile(imgName)
        // The file URI is put under EXTRA_OUTPUT, so the camera writes the image to that file. The
        // returned data Intent is not read.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        this@TakeImage.startActivityForResult(
            takePictureIntent, TAKE_PHOTO_CODE
        )

    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode,data)
        // Only RESULT_OK records the image. A cancelled capture produces no FileBean. Either way
        // this screen, which has no layout, closes.
        if (requestCode == TAKE_PHOTO_CODE) {
            if (resultCode == RESULT_OK) {

                insertImage()
            }
            finish()
        }

    }

    private fun insertImage() {
        val fileBean = FileBean()
        fileBean.file_name = getFileName(imageName)
        fileBean.file_type = "Break"
        fileBean.file_ext = "png"
        fileBean.file_active = "1"
        fileBean.file_date = dateName
        fileBean.file_modified_date = dateName
        // The same path is rebuilt three times here. It must match the file given to the camera in
        // captureImage, so it depends on mediaStorageDir and imageName being unchanged.
        fileBean.org_img_file_url = mediaStorageDir.toString() + File.separator +
            Base64.encodeToString(imageName!!.toByteArray(), Base64.NO_WRAP)
        fileBean.file_data = ""
        val file = File(
            mediaStorageDir.toString() + File.separator +
                Base64.encodeToString(imageName!!.toByteArray(), Base64.NO_WRAP)
        )
        // File.length returns 0 when the file does not exist, so a missing photo gives a zero
        // size.
        fileBean.file_size = Common.getTotalSize(file.length().toDouble())
        fileBean.file_folder_name = getFileName(imageName)
        fileBean.app_file_url = mediaStorageDir.toString() + File.separator +
            Base64.encodeToString(imageName!!.toByteArray(), Base64.NO_WRAP)

    }

    /**
     * Takes the text after the last "/" and then the text before the last "GMT". For example, "a/b
     * GMT c" gives "b ". A null name or a name without "GMT" throws, and the exception is caught,
     * so the result is "".
     */
    private fun getFileName(name: String?): String {
        var fileName: String
        try {
            fileName = name!!.substring(name.lastIndexOf("/") + 1)
            fileName = fileName.substring(0, fileName.lastIndexOf("GMT"))
        } catch (e: Exception) {
            fileName = ""
        }

        return fileName
    }

    companion object {
        var count = 0
    }
}
