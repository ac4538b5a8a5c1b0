/*
 * Lets the user pick files from one gallery folder shown as a grid and moves the chosen ones into
 * the app's own storage. The current selection lives both in the adapter's imgPath list and in the
 * isChecked/isEnable flags of each ImageBean, and the two are kept in step by the select-all
 * toggle and the up-navigation handler. The lock button hands the selection to setImageFiles,
 * which copies or encrypts each file in the background, records it through QueryDB and only then
 * deletes the original and its MediaStore row. When the batch ends, a "processing" dialog is shown
 * while an interstitial ad loads, and successAlert switches that dialog to its finished state once
 * the ad is dismissed or fails to load or show.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.jalveria.VideoLock.adapter.GridViewAdapter
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.SecretFile
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotosActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var toolbar_title: Toolbar
    /**
     * Set from the adapter's selection when locking starts, then passed to setImageFiles as its
     * work list.
     */
    private var imgPath: ArrayList<String>? = null
    private var mAdView: AdView? = null
    private var isActive = false
    private var mWidthPixels = 0
    private var mHeightPixels = 0
    /**
     * Select-all toggle state; decides whether the second bottom button selects every item or
     * clears them, and which icon it shows.
     */
    private var isSelectAll = false
    /**
     * Index into GalleryFolder.al_images naming the folder whose files fill the grid, read from
     * the "value" extra.
     */
    var int_position = 0
    /**
     * Created in setImageFiles.onPostExecute and read later by successAlert, so successAlert does
     * nothing until a batch has finished.
     */
    var dialog: Dialog? = null
    private val folderName = ""
    private lateinit var imgBean: ArrayList<ImageBean>
    private lateinit var bottom_b1: ImageButton
    private lateinit var bottom_b2: ImageButton
    private lateinit var bottom_b3: ImageButton
    private lateinit var gridView: GridView
    private lateinit var adapter: GridViewAdapter
    /**
     * Assigned only when the result dialog is built in onPostExecute, so successAlert must not run
     * before that or the lateinit access throws.
     */
    lateinit var common_alert_title: TextView

    private var interstitialAd: InterstitialAd? = null
    /**
     * Guards against starting a second ad request while one is in flight; set before loadAd and
     * cleared in both load callbacks.
     */
    private var adIsLoading = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        val background = ContextCompat.getDrawable(applicationContext, R.drawable.toolbar_bg)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(android.R.color.transparent)
        window.setBackgroundDrawable(background)
        setContentView(R.layout.gallery_folder_gridview)
        // Missing extra falls back to 0, the first folder in GalleryFolder.al_images.
        int_position = intent.getIntExtra("value", 0)
        // Views must be bound before action_View, which uses toolbar_title and gridView.
        initial_View()
        action_View()
    }

    private fun initial_View() {
        imgBean = ArrayList()
        gridView = findViewById(R.id.gv_folder)
        toolbar_title = findViewById(R.id.toolbar_gallery)
        bottom_b1 = findViewById(R.id.bottom_bar_1)
        bottom_b2 = findViewById(R.id.bottom_bar_2)
        bottom_b3 = findViewById(R.id.bottom_bar_3)
        bottom_b1.setImageResource(R.drawable.bottom_lock_icon)
        bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
        bottom_b3.visibility = View.GONE

    }

    private fun action_View() {
        setSupportActionBar(toolbar_title)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.select_videos)
        }
        // Up arrow acts in two steps: with a selection it only clears it and redraws the grid, and
        // only with nothing selected does it return to GalleryFolder.
        toolbar_title.setNavigationOnClickListener {
            if (adapter.imgPath.size > 0) {
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    imgBean[i].isChecked = false
                    imgBean[i].isEnable = false
                }
                adapter.notifyDataSetChanged()
                gridView.invalidateViews()
            } else {
                try {
                    startActivity(Intent(this@PhotosActivity, GalleryFolder::class.java))
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Builds one unchecked ImageBean per path in the chosen folder; throws if the static
        // folder list is empty, int_position is out of range, or al_imagepath is null.
        for (i in GalleryFolder.al_images.get(int_position).al_imagepath!!.indices) {
            val bean = ImageBean()
            bean.imgID = GalleryFolder.al_images.get(int_position).al_imagepath!!.get(
                i
            )
            bean.isChecked = false
            bean.isEnable = false
            imgBean.add(bean)
        }

        // Adapter and grid share the imgBean list, so changing its flags and calling
        // notifyDataSetChanged updates the checkmarks.
        adapter = GridViewAdapter(this, imgBean)
        gridView.adapter = adapter
    }

    override fun onBackPressed() {
        try {
            // Back press, unlike the toolbar arrow, always leaves this screen and passes
            // showads=false to GalleryFolder.
            startActivity(Intent(applicationContext, GalleryFolder::class.java).putExtra("showads", false))
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Screen turning off while this screen is pausing closes every activity in the task, so
        // the app does not stay open behind the lock screen; otherwise only isActive is set.
        if (!powerManager.isScreenOn) {
            finishAffinity()
        } else {
            isActive = true
        }
    }




    /**
     * Stores the full physical screen size in mWidthPixels and mHeightPixels.
     */
    private fun setRealDeviceSizeInPixels() {
        // 1. get width and height of current device
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        // getMetrics can report a size smaller than the panel, so this is just the starting value.
        display.getMetrics(metrics)
        mWidthPixels = metrics.widthPixels
        mHeightPixels = metrics.heightPixels

        // 2. get width and height of actual screen size
        try {
            val realSize = Point()
            // getRealSize is called by reflection; if the lookup or call throws, the getMetrics
            // values from above are kept.
            Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
            mWidthPixels = realSize.x
            mHeightPixels = realSize.y
        } catch (ignored: Exception) {
        }
    }

    /**
     * Copies srcDir to File(dstDir, folderName) and returns whether it worked; any exception gives
     * false. With srcDir "/x/a.jpg", dstDir "D/Zm9v" and folderName "Zm9v", the copy lands at
     * "D/Zm9v/Zm9v", the same path setImageFiles stores as app_file_url.
     */
    private fun copyFileOrDirectory(srcDir: String, dstDir: String, folderName: String): Boolean {
        return try {
            val src = File(srcDir)
            val dst = File(dstDir, folderName)
            if (src.isDirectory) {
                val fileList = src.list()
                // Directory case: each child is copied by a recursive call that joins folderName
                // onto dst again, and the method returns true once the loop ends.
                for (file in fileList!!) {
                    val src1 = File(src, file).path
                    val dst1 = dst.path
                    copyFileOrDirectory(src1, dst1, folderName)
                }
            } else {
                return copyFile(src, dst)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes sourceFile's bytes into destFile through file channels, creating missing parent
     * folders and the file first.
     */
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        // mkdirs or createNewFile can throw IOException here, outside the try, so the error
        // reaches the caller instead of returning false.
        if (!destFile.parentFile!!.exists()) destFile.parentFile!!.mkdirs()
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        return try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            println("Source $source")
            // Copies source.size() bytes starting at offset 0 of the destination.
            destination.transferFrom(source, 0, source.size())
            true
        } catch (e: Exception) {
            false
        } finally {
            source?.close()
            destination?.close()
        }
    }

    /**
     * Turns the processing dialog into the finished state: hides the spinner, shows the success
     * icon and a close button that opens MainFragment and closes this screen.
     */
    private fun successAlert() {
        if (dialog != null) {
            // Does nothing if the dialog was never built or is no longer showing.
            if (dialog!!.isShowing) {
                val img_succ = dialog!!.findViewById<ImageView>(R.id.success_icon)
                val progress_succ = dialog!!.findViewById<ProgressBar>(R.id.success_loading)
                common_alert_title.text = getText(R.string.unlock)
                img_succ.visibility = View.VISIBLE
                progress_succ.visibility = View.GONE
                val img_close = dialog!!.findViewById<ImageView>(R.id.succ_close)
                img_close.setOnClickListener {
                    startActivity(Intent(this@PhotosActivity,MainFragment::class.java))
                    finish()
                }
                img_close.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Requests one interstitial using the ad unit id from R.string.fullscreenAds.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, this.getString(R.string.fullscreenAds), adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(ContentValues.TAG, "Ad was loaded.")
                    // On success the ad is kept and shown right away; showInterstitial then owns
                    // when successAlert runs.
                    this@PhotosActivity.interstitialAd = interstitialAd
                    adIsLoading = false
                    showInterstitial()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    adIsLoading = false
                    // With no ad to show, the result dialog moves to its finished state straight
                    // away.
                    successAlert()
                }
            },

            )
    }

    /**
     * If an ad is cached it is shown, and successAlert runs after it closes or fails; otherwise
     * one load starts unless one is already pending.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise load one.
        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(ContentValues.TAG, "Ad was dismissed.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    interstitialAd = null
                    successAlert()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d(ContentValues.TAG, "Ad failed to show.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    interstitialAd = null
                    successAlert()
                }

                // Nothing to do here; successAlert waits until the ad is dismissed.
                override fun onAdShowedFullScreenContent() {
                }
            }
            interstitialAd?.show(this)
        } else {
            if (!adIsLoading && interstitialAd == null) {
                adIsLoading = true
                loadAd()
            }
        }
    }

    /**
     * Removes the MediaStore row that still points at a deleted file, so galleries stop listing
     * it.
     */
    fun deleteFileFromMediaStore(contentResolver: ContentResolver, file: File) {
        var canonicalPath: String
        try {
            // Canonical path resolves symlinks; if resolving fails, the absolute path is used.
            canonicalPath = file.canonicalPath
        } catch (e: IOException) {
            canonicalPath = file.absolutePath
        }
        val uri = MediaStore.Files.getContentUri("external")
        // Matches rows whose DATA column equals the path and deletes them.
        val result = contentResolver.delete(uri,
            MediaStore.Files.FileColumns.DATA + "=?", arrayOf(canonicalPath))
        // When no row matched the canonical path and the absolute path is written differently,
        // deletion is tried again with the absolute path.
        if (result == 0) {
            val absolutePath = file.absolutePath
            if (absolutePath != canonicalPath) {
                contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", arrayOf(absolutePath))
            }
        }
    }

    /**
     * Returns the extension with its dot, e.g. "clip.mp4" gives ".mp4"; a name with no dot makes
     * substring(-1) throw, giving "".
     */
    private fun getFileExtension(file: File): String {
        var ext = ""
        val name = file.name
        try {
            ext = name.substring(name.lastIndexOf("."))
        } catch (ignored: Exception) {
        }
        return ext
    }
    /**
     * Returns the name without its last extension, e.g. "a.b.jpg" gives "a.b".
     */
    private fun getFileName(file: File): String {
        var fileName = ""
        val name = file.name
        try {
            // file.name holds no "/", so lastIndexOf gives -1 and the +1 keeps the whole name.
            fileName = name.substring(name.lastIndexOf("/") + 1)
            // A name without a dot makes substring(0, -1) throw; the full name from the previous
            // line is then returned.
            fileName = fileName.substring(0, fileName.lastIndexOf("."))
        } catch (ignored: Exception) {
        }
        return fileName
    }

    /**
     * Returns the parent folder name, e.g. "/sdcard/DCIM/Camera/x.jpg" gives "Camera"; a path with
     * no "/" returns "".
     */
    private fun getFolderName(file: File): String {
        var parentName = ""
        val filePath = file.toString()
        try {
            parentName = filePath.substring(0, filePath.lastIndexOf("/"))
            parentName = parentName.substring(parentName.lastIndexOf("/") + 1)
        } catch (ignored: Exception) {
        }
        return parentName
    }

    override fun onClick(v: View) {
        if (v.id == R.id.bottom_bar_1) {
            // Locking needs at least one selected item; otherwise an alert asks the user to select
            // something.
            if (adapter.imgPath.size > 0) {
                imgPath = adapter.imgPath
                setImageFiles(this, imgPath).execute()
            } else {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle(R.string.alert)
                alertDialog.setMessage(R.string.lock_empty_select)
                alertDialog.setPositiveButton(R.string.ok, null)
                alertDialog.show()
            }
        } else if (v.id == R.id.bottom_bar_2) {
            // Toggle: first press marks every bean and fills adapter.imgPath with each imgID, the
            // next press clears both; the button icon follows the state.
            if (!isSelectAll) {
                // Cleared first so items picked by hand are not added a second time.
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    imgBean[i].isChecked = true
                    imgBean[i].isEnable = true
                    adapter.imgPath.add(imgBean[i].imgID)
                }
                adapter.notifyDataSetChanged()
                gridView.invalidateViews()
                bottom_b2.setImageResource(R.drawable.bottom_unselect_all_icon)
                isSelectAll = true
            } else {
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    imgBean[i].isChecked = false
                    imgBean[i].isEnable = false
                }
                adapter.notifyDataSetChanged()
                gridView.invalidateViews()
                bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
                isSelectAll = false
            }
        }
    }

    /**
     * Background job that locks each path in file: copy or encrypt, record in the database, then
     * delete the original.
     */
    inner class setImageFiles(private val image: PhotosActivity, private val file: ArrayList<String>?) :
        AsyncTask<Void, Void, Void>() {
        var activity: PhotosActivity? = null
        private lateinit var pd: ProgressDialog
        override fun onPreExecute() {
            // Progress dialog cannot be cancelled, so the user cannot leave while files are being
            // moved.
            pd = ProgressDialog.show(this@PhotosActivity, "", "Loading...")
            pd.setCanceledOnTouchOutside(false)
            pd.setCancelable(false)
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            if (file != null && file.size > 0) {
                for (anImgPath in file) {
                    var sourceFile: File
                    var status = false
                    var finalFileName: String
                    var file_ext: String
                    try {
                        // Timestamp to the minute; it names the target folder and is stored as the
                        // file's date, so files handled in the same minute share one folder.
                        val date = SimpleDateFormat(
                            "MMM, d yyyy hh:mm aaa",
                            Locale.US
                        ).format(Date())
                        val dataDirPath = Common(applicationContext).DATA_PATH()
                        val photoDir = Common(applicationContext).PHOTOACT_PATH()

                        // Target folder is DATA_PATH/PHOTOACT_PATH followed by Base64 of
                        // folderName, then a subfolder named by Base64 of the timestamp.
                        val destDir = File(dataDirPath, photoDir + Base64.encodeToString(folderName.toByteArray(), Base64.NO_WRAP) + File.separator + Base64.encodeToString(date.toByteArray(), Base64.NO_WRAP)).toString()
                        val foldCreate = File(destDir)
                        if (!foldCreate.exists()) foldCreate.mkdirs()
                        sourceFile = File(anImgPath)
                        if (sourceFile.exists()) {
                            file_ext = getFileExtension(sourceFile)
                            finalFileName = getFileName(sourceFile)
                            // Common.isVideo picks the path: a plain byte copy for video,
                            // SecretFile.encrypt for anything else; both get the same target
                            // folder and encoded name.
                            status = if (Common.isVideo) {
                                copyFileOrDirectory(
                                    sourceFile.toString(),
                                    destDir + File.separator + Base64.encodeToString(finalFileName.toByteArray(), Base64.NO_WRAP),
                                    Base64.encodeToString(finalFileName.toByteArray(), Base64.NO_WRAP)
                                )
                            } else {
                                SecretFile.encrypt(
                                    sourceFile.toString(),
                                    destDir + File.separator + Base64.encodeToString(finalFileName.toByteArray(), Base64.NO_WRAP),
                                    Base64.encodeToString(finalFileName.toByteArray(), Base64.NO_WRAP)
                                )
                            }

                            // Database row is written only if the copy or encryption reported
                            // success.
                            if (status) {
                                val fileBean = FileBean()
                                fileBean.file_name = finalFileName
                                if (Common.isVideo) {
                                    fileBean.file_type = "Video"
                                } else {
                                    fileBean.file_type = "Image"
                                }
                                fileBean.file_ext = file_ext
                                fileBean.file_active = "1"
                                fileBean.file_date = date
                                fileBean.file_modified_date = date
                                fileBean.org_img_file_url = anImgPath
                                fileBean.file_data = ""
                                // Size is read from the source before it is deleted below.
                                val fileSize = sourceFile.length()
                                val readableFileSize = Common.getTotalSize(fileSize.toDouble())
                                fileBean.file_size = readableFileSize
                                fileBean.file_folder_name = getFolderName(sourceFile)
                                // Stored location is destDir/enc/enc, where enc is Base64 of the
                                // file name without its extension, matching where
                                // copyFileOrDirectory writes.
                                fileBean.app_file_url = "$destDir" + File.separator + Base64.encodeToString(
                                    finalFileName.toByteArray(),
                                    Base64.NO_WRAP
                                ) + File.separator + Base64.encodeToString(
                                    finalFileName.toByteArray(),
                                    Base64.NO_WRAP
                                )
                                // Original is deleted only after its row is saved, so a failed
                                // insert leaves the source file in place.
                                if (QueryDB(applicationContext).insertFile(fileBean)) {
                                    val fdelete = File(anImgPath)
                                    if (fdelete.exists()) {
                                        // MediaStore row is removed only when the delete
                                        // succeeded, so a file that is still there keeps its
                                        // gallery entry.
                                        if (fdelete.delete()) {
                                            deleteFileFromMediaStore(
                                                applicationContext.contentResolver,
                                                fdelete
                                            )
                                        }
                                    }
                                } else {
                                    // Toasts need the main thread
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@PhotosActivity,
                                            "Something went wrong",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    } catch (oom: OutOfMemoryError) {
                        // Errors are caught per file, so one failure does not stop the remaining
                        // files.
                        oom.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Runs on the main thread after all files; swaps the progress dialog for the result dialog
         * and starts the ad flow.
         */
        override fun onPostExecute(results: Void?) {
            super.onPostExecute(results)
            try {
                when {
                    pd.isShowing -> {
                        pd.dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Dialog is built before loadAd may call successAlert, which needs dialog and
            // common_alert_title to exist.
            dialog = Dialog(this@PhotosActivity)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.success_alert)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setCancelable(false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            common_alert_title = dialog!!.findViewById(R.id.common_alert_title)!!
            MobileAds.initialize(applicationContext) {}
            // Only one ad request is started; if an ad is already cached, none is loaded here.
            if (!adIsLoading && interstitialAd == null) {
                adIsLoading = true
                loadAd()
            }
            common_alert_title.text = "Processing..Please Wait 4"
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            try {
                // Shown with its processing title; successAlert later changes the title and icons
                // in place.
                dialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
