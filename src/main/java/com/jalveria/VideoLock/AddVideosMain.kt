/*
 * Lists the device's video folders, or image folders when Common.isVideo is false, in a grid once
 * storage permission is available, and opens AddVideoSub for the tapped folder. onCreate either
 * asks for both storage permissions or, if at least one is already held, calls fn_imagespath
 * directly; onRequestPermissionsResult calls it after the user answers. fn_imagespath fills the
 * companion list al_images, which outlives this activity. The chosen folder index is passed both
 * as the "value" extra and in Common.add_select_folder_position. A pause while the device is
 * locked closes the whole task.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.widget.AdapterView.OnItemClickListener
import android.widget.GridView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalveria.VideoLock.adapter.Adapter_PhotosFolder
import com.jalveria.VideoLock.bean.Model_images
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Common

class AddVideosMain : AppCompatActivity() {
    lateinit var gv_folder: GridView
    /**
     * Set for each cursor row by the folder search loop, telling whether that row's folder is
     * already in al_images.
     */
    var boolean_folder = false
    var obj_adapter: Adapter_PhotosFolder? = null
    lateinit var toolbar_title: Toolbar
    var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this@AddVideosMain)
        setContentView(R.layout.gallery_folder)
        gv_folder = findViewById(R.id.gv_folder)
        toolbar_title = findViewById(R.id.toolbar_gallery)
        // The grid position equals the index in al_images, because fn_imagespath builds the
        // adapter directly from that list.
        gv_folder.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                val intent = Intent(applicationContext, AddVideoSub::class.java)


                intent.putExtra("value", position)
                Common.add_select_folder_position = position
                startActivity(intent)
                finish()


            }
        setSupportActionBar(toolbar_title)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)

            supportActionBar!!.setTitle(R.string.videos)
        }
        toolbar_title.setNavigationOnClickListener {
            startActivity(
                Intent(
                    applicationContext, MainFragment::class.java
                )
            )
            finish()
        }

        // The request is made only when neither permission is granted; if either one is held, the
        // folders load at once.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Permissions are requested unless the system wants a rationale for both; in that case
            // nothing is asked and the grid stays empty.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                || !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSIONS
                )
            }
        } else {
            Log.e("Else", "Else")
            fn_imagespath()
        }
    }

    override fun onBackPressed() {
        try {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Close the whole app once the device gets locked
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // True while the lock screen is showing, so a pause caused by locking ends every activity
        // in the task instead of leaving the folder list in the back stack.
        if (km.inKeyguardRestrictedInputMode()) {
            finishAffinity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // Groups the media files on the device by their folder and shows the folders in the grid
    fun fn_imagespath(): ArrayList<Model_images> {
        // Clearing first means repeated calls, such as one per granted permission, rebuild the
        // list instead of appending duplicate folders.
        al_images.clear()
        boolean_folder = false
        val cursor: Cursor
        if (Common.isVideo) {
            // Only the DATA and BUCKET_DISPLAY_NAME columns are read below; the extra image
            // columns in this projection are not used.
            val projection = arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA
            )
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // A null cursor from the resolver throws at the !! rather than showing an empty grid.
            cursor = applicationContext.contentResolver.query(
                uri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC"
            )!!
        } else {
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            )
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            cursor = applicationContext.contentResolver.query(
                uri, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC"
            )!!
        }
        // MediaColumns names exist in both the video and image projections, so one lookup serves
        // either branch.
        val column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val column_index_folder_name =
            cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        var int_position = 0
        while (cursor.moveToNext()) {


            val absolutePathOfImage = cursor.getString(column_index_data)
            try {
                // Linear search over the folders found so far. For rows Camera/a, Download/b,
                // Camera/c the list ends as Camera [a, c] and Download [b], and because rows
                // arrive newest first, both the folders and their paths keep that order.
                for (i in al_images.indices) {
                    try {
                        if (al_images[i].str_folder == cursor.getString(column_index_folder_name)) {
                            boolean_folder = true
                            int_position = i
                            break
                        } else {
                            boolean_folder = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (boolean_folder) {
                // A new list is built from the old paths plus the new one and assigned back,
                // replacing the model's list instead of changing it in place.
                val al_path: ArrayList<String> = ArrayList()
                al_path.addAll(al_images[int_position].al_imagepath!!)
                al_path.add(absolutePathOfImage)
                al_images[int_position].al_imagepath = al_path
            } else {
                val al_path: ArrayList<String> = ArrayList()
                al_path.add(absolutePathOfImage)
                val obj_model = Model_images()
                obj_model.str_folder = (cursor.getString(column_index_folder_name))
                obj_model.al_imagepath = al_path
                al_images.add(obj_model)
            }
        }
        cursor.close()
        obj_adapter = Adapter_PhotosFolder(applicationContext, al_images)
        gv_folder.adapter = obj_adapter
        return al_images
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSIONS -> {
                var a = 0
                // One pass per permission result: granting both loads the folders twice, with the
                // clear in fn_imagespath preventing duplicates, and each denied entry shows the
                // toast once.
                while (a < grantResults.size) {
                    if (grantResults.size > 0 && grantResults[a] == PackageManager.PERMISSION_GRANTED) {
                        fn_imagespath()
                    } else {
                        Toast.makeText(
                            this@AddVideosMain,
                            "The app was not allowed to read or write to your storage. Hence, it cannot function properly. Please consider granting it this permission",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    a++
                }
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object, so it outlives this activity and holds whatever the last
         * fn_imagespath call built.
         */
        var al_images: ArrayList<Model_images> = ArrayList()
        private const val REQUEST_PERMISSIONS = 100
    }
}
