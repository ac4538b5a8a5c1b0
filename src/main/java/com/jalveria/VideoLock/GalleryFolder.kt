/*
 * Lists the folders that hold videos or images in shared storage as a grid and opens the chosen
 * folder in PhotosActivity. onCreate styles the window, binds the grid and toolbar and wires
 * clicks. It then runs fnImagespath, which queries MediaStore and groups file paths by bucket name
 * into the shared al_images list before handing that list to the grid adapter. Common.isVideo
 * chooses which media table is read, and the tapped grid position is both put into the intent and
 * stored in Common. Back and the toolbar's up arrow both return to MainFragment.
 */
package com.jalveria.VideoLock

import android.app.KeyguardManager
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.jalveria.VideoLock.adapter.Adapter_PhotosFolder
import com.jalveria.VideoLock.bean.Model_images
import com.jalveria.VideoLock.support.Common

class GalleryFolder : AppCompatActivity() {



    lateinit var gv_folder: GridView

    var handler: Handler? = null


    var obj_adapter: Adapter_PhotosFolder? = null
    /**
     * Set while scanning each cursor row: true when the row's folder already has an entry in
     * al_images, with int_position pointing at that entry.
     */
    var booleanFolder: Boolean = false
    lateinit var toolbar_title: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the window background and status bar settings are in place
        // when the layout is inflated.
        beforeLayoutset()
        setContentView(R.layout.gallery_folder)
        initUI()
        initClicks()
        fnImagespath()
    }

    private fun beforeLayoutset() {
        val w = window
        val background = ContextCompat.getDrawable(
            applicationContext,
            R.drawable.toolbar_bg
        )
        // The window only draws the status bar color when this flag is set, so it is added before
        // statusBarColor is assigned.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        w.statusBarColor = resources.getColor(android.R.color.transparent)
        w.setBackgroundDrawable(background)
    }

    private fun initUI() {
        gv_folder = findViewById(R.id.gv_folder)

        toolbar_title = findViewById(R.id.toolbar_gallery)

        // After this call the toolbar acts as the action bar, so the up arrow and title set below
        // appear on it.
        setSupportActionBar(toolbar_title)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setTitle(R.string.videos)
        }

    }

    private fun initClicks() {


        gv_folder.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // The grid adapter is built from al_images, so position is taken as the index of
                // the tapped folder in that list; it is sent both as the "value" extra and through
                // Common.
                val intent = Intent(applicationContext, PhotosActivity::class.java)
                intent.putExtra("value", position)
                Common.add_select_folder_position = position
                startActivity(intent)
                // Finishing removes this screen from the back stack once a folder is opened.
                finish()
            }
        }


        toolbar_title.setNavigationOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    MainFragment::class.java
                )
            )
            finish()
        })
    }


    /**
     * Replaces the default back behaviour (super is not called) with an explicit start of
     * MainFragment, then finishes this screen.
     */
    override fun onBackPressed() {
        try {

            startActivity(
                Intent(
                    applicationContext,
                    MainFragment::class.java
                )
            )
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
        // inKeyguardRestrictedInputMode is true while the lock screen is showing; finishAffinity
        // then finishes this activity and the ones below it in the task that share its affinity.
        val myKM = this.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (myKM.inKeyguardRestrictedInputMode()) {
            finishAffinity()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Rebuilds al_images from scratch, attaches it to the grid and returns it. Rows arrive newest
     * first, so each folder's paths are newest first and folders are ordered by their newest item.
     * Example: rows A/x, B/y, A/z give [A:[x, z], B:[y]].
     */
    fun fnImagespath(): ArrayList<Model_images> {
        al_images.clear()
        var int_position = 0
        val uri: Uri
        val cursor: Cursor
        val column_index_data: Int
        val column_index_folder_name: Int

        // Common.isVideo picks the video or image table; the projection and folder column below
        // follow the same flag.
        uri = if (Common.isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val projection = if (Common.isVideo) {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA
            )
        } else {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            )
        }

        // The !! turns a null cursor from the provider into an exception, and
        // getColumnIndexOrThrow below throws if a requested column is absent.
        cursor = applicationContext.contentResolver.query(uri, projection, null, null, MediaStore.MediaColumns.DATE_TAKEN + " DESC")!!

        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        column_index_folder_name = if (Common.isVideo) {
            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        } else {
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        }
        while (cursor.moveToNext()) {
            val absolutePathOfImage: String = cursor.getString(column_index_data)

            // Look for an existing entry for this row's folder
            try {

                // Linear search by folder name, so the scan costs rows times folders. A match
                // stops the loop with booleanFolder true; reaching the end without a match leaves
                // it false.
                for (i in 0 until al_images.size) {
                    try {
                        if (al_images[i].str_folder == cursor
                                .getString(
                                    column_index_folder_name
                                )
                        ) {
                            booleanFolder = true
                            int_position = i
                            break
                        } else {
                            booleanFolder = false
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (booleanFolder) {
                // Copies the folder's current paths into a new list, appends this row's path and
                // swaps the new list in.
                val al_new = ArrayList<String>()
                al_new.addAll(al_images[int_position].al_imagepath!!)
                al_new.add(absolutePathOfImage)
                al_images[int_position].al_imagepath = al_new

            } else {
                val al_path = ArrayList<String>()
                al_path.add(absolutePathOfImage)

                // The first row seen for a folder starts a new entry holding just this path.
                val obj_model = Model_images()
                obj_model.str_folder = cursor
                    .getString(column_index_folder_name)
                obj_model.al_imagepath = al_path
                al_images.add(obj_model)
            }


        }

        // The cursor is closed once every row is grouped; only then does the adapter receive the
        // filled list.
        cursor.close()
        obj_adapter = Adapter_PhotosFolder(applicationContext, al_images)

        gv_folder.adapter = obj_adapter



        return al_images
    }

    companion object {
        /**
         * Kept in the companion object so the grouped folders outlive this activity instance and
         * can be read by index from other classes.
         */
        var al_images = ArrayList<Model_images>()
    }


}
