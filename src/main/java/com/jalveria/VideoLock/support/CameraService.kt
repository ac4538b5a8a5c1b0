package com.jalveria.VideoLock.support

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Base64
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.db.QueryDB
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a break-in photo with the front camera (camera 0 when there is none) as soon as it is
 * made. The picture is saved with whatever bytes the camera hands over, recorded as a "Break"
 * file, and is_breakInAlert is set so MainFragment shows the popup.
 */
@Suppress("DEPRECATION")
class CameraService(private val context: Context) {

    init {
        val camera = Camera.open(frontCameraId())
        // A preview must run before takePicture; with no screen it goes to an unseen texture.
        val texture = SurfaceTexture(0)
        camera.setPreviewTexture(texture)
        camera.startPreview()
        camera.takePicture(null, null) { data, _ ->
            camera.release()
            texture.release()
            savePicture(data ?: ByteArray(0))
        }
    }

    private fun frontCameraId(): Int {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id
            }
        }
        return 0
    }

    private fun savePicture(data: ByteArray) {
        val now = Date()
        val date = SimpleDateFormat("MMM, d yyyy hh:mm aaa", Locale.US).format(now)
        val dir = File(Common(context).DATA_PATH(), Common(context).CAMERA_SER_PATH())
        dir.mkdirs()
        // Named to the millisecond, Base64-encoded as the app names its files: each photo its own file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now)
        val file = File(dir, Base64.encodeToString(stamp.toByteArray(), Base64.NO_WRAP))
        file.writeBytes(data)

        val bean = FileBean()
        bean.file_name = file.name
        bean.file_type = "Break"
        bean.file_ext = "jpg"
        bean.file_active = "1"
        bean.file_date = date
        bean.file_modified_date = date
        bean.org_img_file_url = file.path
        bean.file_size = Common.getTotalSize(file.length().toDouble())
        bean.file_folder_name = "Break"
        bean.app_file_url = file.path
        QueryDB(context).insertFile(bean)
        Util.setPreference(context, "is_breakInAlert", true)
    }
}
