/*
 * Shows the videos of one album picked in AddVideosMain as a grid and moves the selected ones into
 * the app's private storage. The album index comes from the "value" extra. The selection lives in
 * adapter.imgPath, while the check flags live in imgBean, the same list the adapter draws.
 * Pressing bottom_bar_1 runs setImageFiles in the background: each file is copied or encrypted,
 * recorded through QueryDB, then deleted along with its MediaStore row. A success dialog then
 * waits on an interstitial ad load, and successAlert switches it to its finished state once the ad
 * fails, is dismissed or cannot be shown.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.jalveria.VideoLock.adapter.GridViewAdapter
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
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
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class AddVideoSub : AppCompatActivity(), View.OnClickListener {

    /**
     * The toolbar becomes the support action bar in action_View, and its navigation click either
     * clears the selection or leaves the screen.
     */
    private var toolbar_title: Toolbar? = null
    private var bottom_b1: AppCompatButton? = null
    private var bottom_b2: AppCompatButton? = null
    private var bottom_b3: AppCompatButton? = null
    private var gridView: GridView? = null

    /**
     * Built in onPostExecute. successAlert acts on it only while it is non-null and showing.
     */
    var dialog: Dialog? = null
    private val folderName: String = ""
    /**
     * Title view inside the success dialog. It reads "Processing..Please Wait" first and is later
     * replaced by the unlock string.
     */
    var commonAlertTitle: TextView? = null

    private var mAdView: AdView? = null
    private var mWidthPixels = 0
    private var mHeightPixels = 0
    /**
     * Set to true when the activity pauses while the screen is on.
     */
    private var isActive = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Prevents a second interstitial load while one is in flight. Both onPostExecute and
     * showInterstitial check it with interstitialAd == null before calling loadAd.
     */
    private var adIsLoading = false

    /**
     * Assigned in onClick just before the move task starts. Because it is lateinit, reading it
     * earlier throws.
     */
    lateinit var imgPath: ArrayList<String>
    /**
     * Holds one ImageBean per path of the chosen album. The adapter gets this same list, so flag
     * changes appear after notifyDataSetChanged.
     */
    lateinit var imgBean: ArrayList<ImageBean>
    /**
     * Decides whether the next bottom_bar_2 press selects every item or clears the selection.
     */
    private var isSelectAll = false
    /**
     * Index into AddVideosMain.al_images, defaulting to 0 when the intent has no "value" extra.
     */
    var int_position = 0
    lateinit var adapter: GridViewAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this)
        setContentView(R.layout.addvideosub)
        int_position = intent.getIntExtra("value", 0)
        // initial_View must run first because action_View dereferences toolbar_title and gridView,
        // which it assigns.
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
        // Only two actions are used here, so the third bottom button is hidden below.
        bottom_b1!!.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bn_unlock_round, 0, 0)
        bottom_b2!!.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(applicationContext,R.drawable.bn_select_all_round), null, null)
        bottom_b3!!.setVisibility(View.GONE)

    }

    private fun action_View() {
        setSupportActionBar(toolbar_title)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.select_videos)
        }
        // Acts in two steps. With 3 items selected, the first tap clears all three and resets the
        // flags, and a second tap, now with an empty selection, opens AddVideosMain and finishes.
        toolbar_title!!.setNavigationOnClickListener {
            if (adapter.imgPath.size > 0) {
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    val bean: ImageBean = imgBean[i]
                    bean.isChecked = false
                    bean.isEnable = false
                }
                adapter.notifyDataSetChanged()
                gridView!!.invalidateViews()
                // Reset so the next bottom_bar_2 press selects everything instead of clearing.
                isSelectAll = false
            } else {
                try {
                    val intent = Intent(this@AddVideoSub, AddVideosMain::class.java)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // al_imagepath is asserted non-null, so an album without a path list throws here. Each
        // bean starts unchecked and disabled.
        for (i in AddVideosMain.al_images[int_position].al_imagepath!!.indices) {
            val imgBean1 = ImageBean()
            imgBean1.imgID = AddVideosMain.al_images[int_position].al_imagepath!![i]
            imgBean1.isChecked = false
            imgBean1.isEnable = false
            imgBean.add(imgBean1)
        }
        // The adapter is created only after imgBean is filled, so the first layout already shows
        // every path.
        adapter = GridViewAdapter(this@AddVideoSub, imgBean)
        gridView!!.adapter = adapter
    }

    /**
     * Back always returns to AddVideosMain with showads false and finishes, whatever is selected,
     * unlike the toolbar navigation.
     */
    override fun onBackPressed() {
        try {
            val i = Intent(applicationContext, AddVideosMain::class.java)
            i.putExtra("showads", false)
            startActivity(i)
            finish()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * If the screen is off when the activity pauses, finishAffinity closes this activity and those
     * below it with the same affinity. Otherwise it only marks isActive.
     */
    override fun onPause() {
        super.onPause()
        val powerManager: PowerManager = getSystemService(POWER_SERVICE) as PowerManager
        if (!powerManager.isScreenOn) {
            finishAffinity()
        } else isActive = true
    }

    /**
     * Turns the processing dialog into its done state: the icon shows, the spinner hides, and a
     * close button appears that opens MainFragment and finishes. It is reached only from the ad
     * callbacks.
     */
    private fun successAlert() {
        if (dialog!=null) {
            if (dialog!!.isShowing) {
                val successIcon: ImageView = dialog!!.findViewById(R.id.success_icon)
                val successLoading: ProgressBar = dialog!!.findViewById(R.id.success_loading)
                commonAlertTitle!!.text = getText(R.string.unlock)
                successIcon.setVisibility(View.VISIBLE)
                successLoading.setVisibility(View.GONE)
                val succClose: ImageView = dialog!!.findViewById(R.id.succ_close)
                succClose.setOnClickListener {
                    startActivity(
                        Intent(
                            this@AddVideoSub,
                            MainFragment::class.java
                        )
                    )
                    finish()
                }
                succClose.setVisibility(View.VISIBLE)
            }
        }
    }


    /**
     * Every outcome ends in successAlert. A failure calls it directly, and a success goes through
     * showInterstitial, whose dismiss and fail-to-show callbacks call it. The dialog therefore
     * stays in "Processing" until the ad is settled.
     */
    private fun loadAd() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.fullscreenAds), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Clearing both fields lets a later onPostExecute or showInterstitial start a
                    // new load.
                    interstitialAd = null
                    adIsLoading = false
                    successAlert()
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    adIsLoading = false
                    Log.d(ContentValues.TAG, "Ad was loaded.")
                    showInterstitial()
                }
            }
        )
    }

    /**
     * With an ad in hand it registers callbacks and shows it. Otherwise it starts a load whose
     * onAdLoaded calls back here.
     */
    private fun showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(ContentValues.TAG, "Ad was dismissed.")
                    // Dropping the reference means the next show request triggers a fresh load
                    // instead of reusing this ad.
                    interstitialAd = null
                    successAlert()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(ContentValues.TAG, "Ad failed to show.")
                    interstitialAd = null
                    successAlert()
                }

                override fun onAdShowedFullScreenContent() {
                }
            })
            interstitialAd?.show(this@AddVideoSub)
        } else {
            if (!adIsLoading && interstitialAd == null) {
                adIsLoading = true
                loadAd()
            }
        }
    }


    /**
     * A directory is walked recursively and each child is passed on with the same fileName.
     * Returns false when an exception is thrown or a file's copy fails.
     */
    private fun copyFileOrDirectory(srcDir: String, dstDir: String, fileName: String): Boolean {
        try {
            val src = File(srcDir)
            // For a plain source file the copy goes to dstDir/fileName. doInBackground passes a
            // dstDir that already ends in the encoded name, so the file lands at
            // resultDir/enc/enc, the path stored as app_file_url.
            val dst = File(dstDir, fileName)
            if (src.isDirectory) {
                val files = src.list()
                val filesLength = files.size
                for (i in 0 until filesLength) {
                    val src1 = File(src, files[i]).path
                    val dst1 = dst.path
                    copyFileOrDirectory(src1, dst1, fileName)
                }
            } else {
                // A plain file's result is copyFile's result. An exception from createNewFile
                // inside copyFile is caught below and returns false.
                return copyFile(src, dst)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }


    /**
     * Creates the parent directories and an empty target if needed, then copies source.size()
     * bytes starting at position 0. Opening the target with FileOutputStream truncates any earlier
     * content. Errors in the channel steps close whichever channels were opened and return false.
     */
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        if (!destFile.parentFile.exists()) {
            destFile.parentFile.mkdirs()
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            println("Source $source")
            destination.transferFrom(source, 0, source.size())
            source.close()
            destination.close()
            return true
        } catch (ex: Exception) {
            if (source != null) {
                source.close()
            }
            if (destination != null) {
                destination.close()
            }
            return false

        }

    }


    /**
     * Deletes rows of the external Files table whose DATA column equals the canonical path, using
     * the absolute path when canonicalization fails. When no row matches and the two paths differ,
     * as with a symlinked directory, it retries with the absolute path.
     */
    fun deleteFileFromMediaStore(contentResolver: ContentResolver, file: File): Unit {
        var canonicalPath: String
        try {
            canonicalPath = file.canonicalPath
        } catch (e: IOException) {
            canonicalPath = file.absolutePath
        }

        val uri = MediaStore.Files.getContentUri("external")
        val result = contentResolver.delete(
            uri,
            MediaStore.Files.FileColumns.DATA + "=?", arrayOf(canonicalPath)
        )
        if (result == 0) {
            val absolutePath = file.absolutePath
            if (absolutePath != canonicalPath) {
                contentResolver.delete(
                    uri,
                    MediaStore.Files.FileColumns.DATA + "=?", arrayOf(absolutePath)
                )
            }
        }
    }


    /**
     * Returns everything from the last dot, dot included: "clip.mp4" gives ".mp4". Without a dot,
     * lastIndexOf returns -1, substring(-1) throws, and "" is returned.
     */
    private fun getFileExtension(file: File): String {
        var ext: String
        val fileName: String = file.name
        try {
            ext = fileName.substring(fileName.lastIndexOf("."))
            return ext
        } catch (e: Exception) {
            ext = ""
        }
        return ext
    }

    /**
     * file.name holds no separator, so the first substring keeps the whole name. The second cuts
     * at the last dot: "clip.final.mp4" gives "clip.final". A name without a dot throws and yields
     * "".
     */
    private fun getFileName(file: File): String {
        var fname: String
        val fileName = file.name
        try {
            fname = fileName.substring(fileName.lastIndexOf("/") + 1)
            fname = fname.substring(0, fname.lastIndexOf("."))
            return fname
        } catch (e: Exception) {
            fname = ""
        }
        return fname
    }

    /**
     * Returns the last directory name in the path: "/storage/emulated/0/DCIM/clip.mp4" gives
     * "DCIM". A path with no "/" throws on substring(0, -1) and returns "".
     */
    private fun getFolderName(file: File): String {
        var parentPath: String
        val filePath = file.toString()
        try {
            parentPath = filePath.substring(0, filePath.lastIndexOf("/"))
            val mbasename = parentPath.substring(parentPath.lastIndexOf("/") + 1)
            return mbasename
        } catch (e: Exception) {
            parentPath = ""
        }
        return parentPath
    }

    /**
     * Declared inner so that it can use the activity's helpers, applicationContext and dialog
     * fields. onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a
     * worker.
     */
    inner class setImageFiles(image: AddVideoSub, file: ArrayList<String>?) :
        AsyncTask<Void?, Void?, Void?>() {
        var activity: AddVideoSub? = null
        private var pd: ProgressDialog? = null
        private val image: AddVideoSub = image
        private val file: ArrayList<String>? = file

        /**
         * The progress dialog cannot be cancelled, so the user cannot touch the grid while files
         * are being moved.
         */
        override fun onPreExecute() {
            pd = ProgressDialog.show(this@AddVideoSub, "", "Loading...")
            pd!!.setCanceledOnTouchOutside(false)
            pd!!.setCancelable(false)
            super.onPreExecute()
        }


        override fun doInBackground(vararg voids: Void?): Void? {
            if (file != null && file.size > 0) {
                for (orgfilePath in file) {
                    // Each file has its own try, so an exception or OutOfMemoryError skips only
                    // that file and the loop goes on.
                    try {
                        // The format gives the abbreviated month, the day, the year and a 12-hour
                        // time with an AM/PM marker. The text serves both as a folder segment and
                        // as the record's dates, so files handled within the same minute share one
                        // folder.
                        val dateFormat = SimpleDateFormat("MMM, d yyyy hh:mm aaa", Locale.US)
                        val date = dateFormat.format(Date())
                        val dataPath = Common(applicationContext).DATA_PATH()
                        val ROOT_FOLDER_NAME = Common(applicationContext).PHOTOACT_PATH()
                        // The folder is PHOTOACT_PATH, then the Base64 of folderName, then the
                        // Base64 of the date. NO_WRAP keeps line breaks out of the encoded
                        // segments.
                        val folder = ROOT_FOLDER_NAME + Base64.encodeToString(folderName.toByteArray(charset("UTF-8")), Base64.NO_WRAP) + File.separator + Base64.encodeToString(date.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                        //Destination Folder
                        val resultDir = File(dataPath, folder)
                        if (!resultDir.exists()) {
                            resultDir.mkdirs()
                        }

                        //Return Success or not(True / False)
                        var result = false
                        val file_name: String
                        var ext: String
                        val fileOrg = File(orgfilePath)
                        if (fileOrg.exists()) {
                            ext = getFileExtension(fileOrg)
                            file_name = getFileName(fileOrg)
                            // Common.isVideo selects a plain copy or SecretFile.encrypt. Both get
                            // the same target directory and Base64 file name.
                            result = if (Common.isVideo) {
                                //moving videos
                                copyFileOrDirectory(fileOrg.toString(), resultDir.toString() + File.separator + Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP), Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP))
                            } else SecretFile.encrypt(fileOrg.toString(), resultDir.toString() + File.separator + Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP), Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP))
                        } else {
                            // When the source file is missing, result stays false, so nothing is
                            // recorded or deleted for that path.
                            file_name = ""
                            ext = file_name
                        }

                        // A database row is written only after a successful copy or encrypt. The
                        // original is deleted only after the insert succeeds, so a failed insert
                        // leaves the source in place.
                        if (result) {
                            val bean = FileBean()
                            bean.file_name = file_name
                            if (!Common.isVideo) bean.file_type = "Image" else bean.file_type = "Video"
                            bean.file_ext = ext
                            bean.file_active = "1"
                            bean.file_date = date
                            bean.file_modified_date = date
                            bean.org_img_file_url = orgfilePath
                            bean.file_data = ""
                            // The size is taken from the original file, which still exists at this
                            // point.
                            bean.file_size = Common.getTotalSize(fileOrg.length().toDouble())
                            bean.file_folder_name = getFolderName(fileOrg)
                            // Rebuilds the same resultDir/enc/enc path that the copy or encrypt
                            // step wrote to.
                            bean.app_file_url = resultDir.toString() + File.separator + Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP) + File.separator + Base64.encodeToString(file_name.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                            if (QueryDB(applicationContext).insertFile(bean)) {
                                val fdelete = File(orgfilePath)
                                if (fdelete.exists()) {
                                    if (fdelete.delete()) {
                                        // The MediaStore row is removed only after the file itself
                                        // is deleted, so gallery apps stop listing it.
                                        deleteFileFromMediaStore(
                                            applicationContext.contentResolver,
                                            fdelete
                                        )
                                    }
                                }
                            } else runOnUiThread { Toast.makeText(
                                this@AddVideoSub,
                                "Something went wrong",
                                Toast.LENGTH_SHORT
                            ).show() }
                        }
                    } catch (oe: OutOfMemoryError) {
                        oe.printStackTrace()
                    } catch (ee: Exception) {
                        ee.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Runs once after every file has been processed. It dismisses the progress dialog, builds
         * the non-cancelable success dialog in its "Processing" state, and starts the ad load that
         * later calls successAlert.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            //Dismiss dialog here

            try {
                if (pd!!.isShowing) {
                    pd!!.dismiss()
                }
            } catch (ee: Exception) {
                ee.printStackTrace()
            }

            //update alert here
            dialog = Dialog(this@AddVideoSub)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(R.layout.success_alert)
            dialog!!.setCanceledOnTouchOutside(false)
            dialog!!.setCancelable(false)
            commonAlertTitle = dialog!!.findViewById(R.id.common_alert_title)
            // MobileAds is initialized before the interstitial load that follows.
            MobileAds.initialize(applicationContext) {}
            // Starts a load only when none is in flight and no ad is held, matching the guard in
            // showInterstitial.
            if (!adIsLoading && interstitialAd == null) {
                adIsLoading = true
                loadAd()
            }

            commonAlertTitle!!.text = "Processing..Please Wait"
            // The transparent window background lets only the layout's own shape show.
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            try {
                dialog!!.show()
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
        }

    }


    /**
     * bottom_bar_1 moves the current selection, or shows an alert when nothing is selected.
     * bottom_bar_2 toggles between selecting all and clearing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_1 -> if (adapter.imgPath.size > 0) {
                imgPath = adapter.imgPath
                // A new task instance is created on each press, since an AsyncTask can be executed
                // only once.
                setImageFiles(this, imgPath).execute()
            } else {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle(R.string.alert)
                alertDialog.setMessage(R.string.lock_empty_select)
                alertDialog.setPositiveButton(R.string.ok, null)
                alertDialog.show()
            }

            // The list is cleared before refilling so paths already selected are not added twice.
            // With 2 of 5 selected, the clear and the loop leave exactly 5 paths.
            R.id.bottom_bar_2 -> if (!isSelectAll) {
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    val bean: ImageBean = imgBean[i]
                    bean.isChecked = true
                    bean.isEnable = true
                    adapter.imgPath.add(imgBean[i].imgID)
                }
                adapter.notifyDataSetChanged()
                gridView!!.invalidateViews()
                bottom_b2!!.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(applicationContext,R.drawable.bn_select_all_round),
                    null,
                    null
                )
                isSelectAll = true
            } else {
                // Clearing resets both flags on every bean, so the grid shows nothing selected
                // after notifyDataSetChanged.
                adapter.imgPath.clear()
                for (i in imgBean.indices) {
                    val bean: ImageBean = imgBean[i]
                    bean.isChecked = false
                    bean.isEnable = false
                }
                adapter.notifyDataSetChanged()
                gridView!!.invalidateViews()
                bottom_b2!!.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    ContextCompat.getDrawable(applicationContext,R.drawable.bn_select_all_round),
                    null,
                    null
                )
                isSelectAll = false
            }
        }
    }

}
