/*
 * Shows the videos stored for one folder as a selectable grid, and lets the user unlock or delete
 * the chosen ones. onCreate finds the views and works out the folder name, then firstLoad reads
 * the folder's rows from the database into temp_file_bean, which VideoAdapterGrid draws; the
 * adapter's imgPath list holds the imgID of each selected item. Bottom-bar clicks open show_alert,
 * whose code decides what OK does: dismiss, confirm_delete or unlock, followed by funtion_to_call
 * to rebuild the grid. After an unlock, a progress dialog waits on an interstitial ad, and
 * successAlert turns it into a success state once the ad closes or fails.
 */
package com.jalveria.VideoLock

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.adapter.VideoAdapterGrid
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.Util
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
import java.nio.channels.FileChannel

/**
 * The screen is its own click listener; onClick handles the three bottom-bar buttons by view id.
 */
class MainVideoFolder : AppCompatActivity(), View.OnClickListener {

    /**
     * Database rows for this folder; they are only read in firstLoad, to build temp_file_bean.
     */
    lateinit var file_Bean: ArrayList<FileBean>
    /**
     * Grid model with one bean per video: imgID is the stored path and orginal_src_path the path
     * the video came from. confirm_delete and unlock remove entries from this same list, and each
     * rebuilt adapter is given it again.
     */
    lateinit var temp_file_bean: ArrayList<ImageBean>
    private var adapter: VideoAdapterGrid ? = null
    /**
     * State of the select-all toggle on bottom_bar_2; it is reset to false whenever the grid is
     * rebuilt.
     */
    private var isSelectAll = false

    /**
     * Filled by confirm_delete and unlock with copies of the selected beans, so their later loops
     * still have the paths after the beans have left temp_file_bean.
     */
    lateinit var imgBean: ArrayList<ImageBean>

    var gv_folder: GridView? = null

    lateinit var toolbar: Toolbar

    private var bottom_b1: ImageButton? = null
    private var bottom_b2: ImageButton? = null
    private var bottom_b3: ImageButton? = null

    /**
     * The current dialog. Each show_alert call replaces it, and a successful unlock replaces it
     * again with the progress dialog that successAlert later updates.
     */
    var dialog: Dialog? = null

    lateinit var common_alert_title: TextView
    lateinit var common_alert_msg: TextView
    lateinit var common_alert_ok: Button
    lateinit var common_alert_cancel: Button

    /**
     * Used as the toolbar title and as the folder key for the database query.
     */
    lateinit var folderName:String

    var mAdView: AdView? = null
    
    /**
     * The order matters: the theme is applied before setContentView, and initUI must find
     * gv_folder and set folderName before firstLoad uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtils.Apptheme(this)

        setContentView(R.layout.mainvideofolder)
        initUI()
        firstLoad()
    }

    private fun initUI() {
        gv_folder = findViewById(R.id.gv_folder)
        toolbar = findViewById(R.id.toolbar_thumbnail)
        bottom_b1 = findViewById(R.id.bottom_bar_1)
        bottom_b2 = findViewById(R.id.bottom_bar_2)
        bottom_b3 = findViewById(R.id.bottom_bar_3)
        mAdView = findViewById(R.id.admob_adview)

        // The extra is checked for null first, so the !! on extras runs only when "FolderName" is
        // present; otherwise Common.folderName is used.
        folderName = if(intent.getStringExtra("FolderName") != null){
            intent.extras!!.getString("FolderName").toString()
        }else {
            Common.folderName
        }
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = folderName
        }
        // Up navigation starts MainFragment anew and closes this screen instead of popping the
        // back stack.
        toolbar.setNavigationOnClickListener {
            this.startActivity(Intent(this, MainFragment::class.java))
            this.finish()
        }
    }


    override fun onResume() {
        super.onResume()
        mAdView?.resume()

        // The flag is cleared before the relaunch so the restart happens once; the new instance
        // receives Common.folderName as its extra and reloads the grid from the database.
        if (Common.is_resume_needed) {
            Common.is_resume_needed = false
            val i = Intent(applicationContext, MainVideoFolder::class.java)
            i.putExtra("FolderName", Common.folderName)
            startActivity(i)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        mAdView?.pause()

        // If the screen is off when the activity pauses, finishAffinity closes this activity
        // together with the ones below it in the task.
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn = powerManager.isScreenOn
        if(!isScreenOn) {
            finishAffinity()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Turns each database row into a fresh, unselected bean. With zero rows there is nothing to
     * show, so it opens MainFragment and finishes.
     */
    private fun firstLoad() {
        val media = QueryDB(applicationContext)
        file_Bean = media.getImageDetails("Video", folderName, "1", false)
        temp_file_bean = ArrayList()
        for (i in 0 until file_Bean.size) {
            val imgBean = ImageBean()
            imgBean.imgID = file_Bean[i].app_file_url
            imgBean.orginal_src_path = file_Bean[i].org_img_file_url
            imgBean.isEnable = false
            imgBean.isChecked = false
            temp_file_bean.add(imgBean)
        }
        if (temp_file_bean.size > 0) {
            adapter = VideoAdapterGrid(this, temp_file_bean,false)
            gv_folder!!.adapter = adapter

        } else {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }
    }

    /**
     * Runs after an alert's OK: 1 only dismisses, 2 rebuilds the grid after a delete, 3 also
     * clears every remaining item's flags before rebuilding after an unlock. Any other value does
     * nothing.
     */
    fun funtion_to_call(value: Int) {
        when (value) {

            1 -> dialog!!.dismiss()

            2 -> refreshList()

            3 -> {
                if (temp_file_bean.size > 0) {
                    for (i in 0 until temp_file_bean.size) {
                        temp_file_bean[i].isEnable = false
                        temp_file_bean[i].isChecked = false
                    }
                    // The selection is cleared on the old adapter before a new VideoAdapterGrid
                    // replaces it over the same temp_file_bean.
                    adapter!!.imgPath.clear()
                    isSelectAll = false
                    bottom_b2!!.setBackgroundResource(R.drawable.bottom_select_all_icon)
                    adapter = VideoAdapterGrid(this, temp_file_bean,false)
                    gv_folder!!.adapter = adapter
                    adapter!!.notifyDataSetChanged()
                } else {
                    startActivity(Intent(applicationContext, MainFragment::class.java))
                    finish()
                }
            }
        }
    }


    /**
     * Rebuilds the grid after a delete; remaining items keep their isEnable and isChecked values.
     * An empty list leaves for MainFragment and finishes.
     */
    fun refreshList() {
        if (temp_file_bean.size > 0) {
            adapter!!.imgPath.clear()
            isSelectAll = false
            bottom_b2!!.setBackgroundResource(R.drawable.bottom_select_all_icon)
            adapter = VideoAdapterGrid(this, temp_file_bean,false)
            gv_folder!!.adapter = adapter
            adapter!!.notifyDataSetChanged()
        } else {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }
    }


    /**
     * A file source is copied to dstDir/file_name. A directory source recurses once per child. Any
     * exception, or a failed file copy, makes it return false.
     */
    private fun copyFileOrDirectory(srcDir: String, dstDir: String, file_name: String): Boolean {
        try {
            val src = File(srcDir)
            // Example: srcDir "/p/v.mp4" as a file, dstDir "/q" and file_name "v.mp4" copy the
            // file to "/q/v.mp4".
            val dst = File(dstDir, file_name)

            if (src.isDirectory) {

                val files = src.list()

                val filesLength = files.size
                for (i in 0 until filesLength) {
                    val dir1 = File(src, files[i])
                    copyFileOrDirectory(dir1.path, dst.path, file_name)
                }
            } else {
                return copyFile(src, dst)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    /**
     * Creates the parent folders and an empty target, then copies the whole source in one channel
     * transfer from position 0. An exception during the copy gives false, and finally closes both
     * channels either way. Exceptions from creating folders or the file are thrown to the caller;
     * copyFileOrDirectory's catch turns them into false.
     */
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        if (!destFile.parentFile.exists())
            destFile.parentFile.mkdirs()

        if (!destFile.exists()) {
            destFile.createNewFile()
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            println("Source $source")
            // Copies up to source.size() bytes into the destination, starting at offset 0.
            destination.transferFrom(source, 0, source.size())
        } catch (t: Exception) {
            return false
        } finally {
            source?.close()
            destination?.close()
        }
        return true
    }

    /**
     * Collects the selected items into imgBean and removes them from the grid list. With the
     * "is_recycler" preference on, it only marks each row through updateRecycler with "1" and
     * leaves the files in place; otherwise it deletes each database row and the folder holding the
     * stored file. It returns false only if that deletion loop throws.
     */
    fun confirm_delete(): Boolean
    {

        try
        {
            if(adapter!!.imgPath.size >0)
            {
                val m_delete = ArrayList<String>()
                imgBean = ArrayList()

                // Selected paths are matched to items ignoring case; the break stops at the first
                // match, so each item is taken once. Indexes go into m_delete in ascending order,
                // for example ["1", "4"].
                for(i in 0 until temp_file_bean.size)
                {
                    for(j in 0 until adapter!!.imgPath.size)
                    {
                        if(temp_file_bean[i].imgID.equals(adapter!!.imgPath[j], true))
                        {
                            val newImg : ImageBean = ImageBean()
                            newImg.imgID = temp_file_bean[i].imgID
                            newImg.orginal_src_path = temp_file_bean[i].orginal_src_path
                            m_delete.add(i.toString())
                            imgBean.add(newImg)
                            break
                        }
                    }
                }

                // Remove from the highest index down so earlier removals don't shift later ones
                for (i in m_delete.size - 1 downTo 0) {
                    // With m_delete ["1", "4"], index 4 is removed first and then index 1, so both
                    // hit the intended beans.
                    temp_file_bean.removeAt(m_delete[i].toInt())
                }
            }
        }catch (e :Exception)
        {
            e.printStackTrace()
        }


        if(Util.getPreference(applicationContext, "is_recycler", false))
        {
            for(i in 0 until imgBean.size)
            {
                val db_helper = QueryDB(applicationContext)
                db_helper.updateRecycler(imgBean[i].orginal_src_path!!, "1")

            }
        }
        else
        {
            try
            {
                for(i in 0 until imgBean.size)
                {
                    val db_helper = QueryDB(applicationContext)
                    db_helper.deleteImage(imgBean[i].orginal_src_path!!)

                    // Example: imgID "/x/y/v.mp4" gives "/x/y". Every file in that folder is
                    // deleted, then the folder itself.
                    val dt_ImageFolderName: String = getFolderName(imgBean[i].imgID)
                    val file = File(dt_ImageFolderName)
                    // If listFiles returns null the loop throws, and the catch makes the method
                    // return false.
                    for (child in file.listFiles()) child.delete()
                    file.delete()
                }
            } catch (e: Exception) {
                return false
            }
        }
        return true

    }

    /**
     * Matches and removes the selection as confirm_delete does, then copies each stored file back
     * to its original path. The database row is deleted, the path rescanned and the stored folder
     * removed only after a successful copy. A bean whose copy fails is still gone from the grid
     * but stays in the database and on disk. Any exception returns false.
     */
    fun unlock(): Boolean
    {
        try
        {
            val m_delete = ArrayList<String>()
            imgBean = ArrayList()
            for(i in 0 until temp_file_bean.size)
            {
                for(j in 0 until adapter!!.imgPath.size)
                {
                    if(temp_file_bean[i].imgID.equals(adapter!!.imgPath[j], true))
                    {
                        val newImg : ImageBean = ImageBean()
                        newImg.imgID = temp_file_bean[i].imgID
                        newImg.orginal_src_path = temp_file_bean[i].orginal_src_path
                        m_delete.add(i.toString())
                        imgBean.add(newImg)
                        break
                    }
                }
            }
            for (i in m_delete.size - 1 downTo 0) {
                temp_file_bean.removeAt(m_delete[i].toInt())
            }

            for(i in 0 until imgBean.size)
            {
                // Example: orginal_src_path "/sdcard/Movies/a.mp4" gives dstDir "/sdcard/Movies"
                // and name "a.mp4", so the file at imgID is copied to "/sdcard/Movies/a.mp4".
                if(copyFileOrDirectory(imgBean[i].imgID,
                        getFolderName(imgBean[i].orginal_src_path!!), getFileName(imgBean[i].orginal_src_path!!)))
                {
                    val db_helper = QueryDB(applicationContext)
                    db_helper.deleteImage(imgBean[i].orginal_src_path!!)
                    val ss: Array<String> = arrayOf(imgBean[i].orginal_src_path!!)
                    // Scanning the restored path lets the media store list it again; the
                    // completion callback does nothing.
                    MediaScannerConnection.scanFile(applicationContext, ss, null) { path, uri -> }

                    val dt_ImageFolderName: String = getFolderName(imgBean[i].imgID)
                    val file = File(dt_ImageFolderName)
                    for (child in file.listFiles()) child.delete()
                    file.delete()
                }
            }
            return true
        }catch (e :Exception)
        {
            return false
        }
    }


    /**
     * Returns the text after the last "/": "/a/b.mp4" gives "b.mp4". With no "/", lastIndexOf is
     * -1 and the whole string is returned.
     */
    private fun getFileName(file_path : String): String
    {
        return try
        {
            file_path.substring(file_path.lastIndexOf("/") + 1)
        }catch (e: Exception)
        {
            ""
        }
    }

    /**
     * Returns the text before the last "/": "/a/b.mp4" gives "/a". With no "/", substring(0, -1)
     * throws and "" is returned.
     */
    private fun getFolderName(file_path : String): String
    {
        return try
        {
            file_path.substring(0, file_path.lastIndexOf("/"))
        }catch (e: Exception)
        {
            ""
        }
    }

    /**
     * Back always opens MainFragment without animation and closes this screen rather than
     * returning to the previous activity.
     */
    override fun onBackPressed() {

        val intent = Intent(applicationContext, MainFragment::class.java)
        overridePendingTransition(0, 0)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        this.finish()
    }

    /**
     * Bar 1 asks to unlock and bar 3 asks to delete, each with a code that selects the action on
     * OK. With nothing selected, both show code 1, an info alert whose OK only dismisses. Bar 2
     * toggles select-all.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_1 -> {

                if(adapter!!.imgPath.size > 0)
                {
                    show_alert(getString(R.string.alert), getString(R.string.do_u_want_to_unlock),
                        getString(R.string.ok_unlock), getString(R.string.no_cancel), 3)
                }

              else
                {
                    show_alert(getString(R.string.alert), getString(R.string.unlock_empty_select),
                        getString(R.string.ok), "", 1)
                }
                    }
            R.id.bottom_bar_2 ->
            {
                // imgPath is cleared before every imgID is added, so select-all never adds
                // duplicates. invalidateViews redraws the visible cells with the new flags, and
                // the icon switches to unselect-all.
                if (!isSelectAll) {
                    adapter!!.imgPath.clear()
                    for (i in 0 until temp_file_bean.size) {
                        temp_file_bean[i].isEnable = true
                        temp_file_bean[i].isChecked = true
                        adapter!!.imgPath.add(temp_file_bean[i].imgID)
                    }
                    adapter!!.notifyDataSetChanged()
                    gv_folder!!.invalidateViews()
                    bottom_b2!!.setBackgroundResource(R.drawable.bottom_unselect_all_icon)
                    isSelectAll = true
                } else {

                    // Clears the selection and every item's flags and turns the icon back to
                    // select-all.
                    adapter!!.imgPath.clear()
                    for (i in 0 until temp_file_bean.size) {
                        temp_file_bean[i].isEnable = false
                        temp_file_bean[i].isChecked = false
                    }
                    adapter!!.notifyDataSetChanged()
                    gv_folder!!.invalidateViews()
                    bottom_b2!!.setBackgroundResource(R.drawable.bottom_select_all_icon)
                    isSelectAll = false
                }
            }
            R.id.bottom_bar_3 ->
            {
                if(adapter!!.imgPath.size > 0)
                {
                    show_alert(getString(R.string.alert), getString(R.string.delete_videos),
                        getString(R.string.ok_delete), getString(R.string.no_cancel), 2)
                }

                else
                {
                    show_alert(getString(R.string.alert), getString(R.string.delete_empty_select),
                        getString(R.string.ok), "", 1)
                }
            }
        }
    }


    /**
     * Builds a new dialog from the common_alert layout on every call, overwriting dialog and the
     * four common_alert fields, then wires OK by code: 1 dismisses, 2 deletes, 3 unlocks. Cancel
     * always just dismisses.
     */
    fun show_alert(title : String, msg : String, pos_btn : String, neg_btn : String, code : Int)
    {
        val context : Activity = this
        dialog = Dialog(context)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.common_alert)

        common_alert_title = dialog!!.findViewById(R.id.common_alert_title)
        common_alert_msg = dialog!!.findViewById(R.id.common_alert_msg)
        common_alert_ok = dialog!!.findViewById(R.id.common_alert_ok)
        common_alert_cancel = dialog!!.findViewById(R.id.common_alert_cancel)


        common_alert_title.text = title
        common_alert_msg.text = msg
        common_alert_ok.text = pos_btn
        common_alert_cancel.text = neg_btn

        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        when(code)
        {
            2 -> {
                common_alert_cancel.text = neg_btn

                common_alert_cancel.setOnClickListener {
                    dialog!!.dismiss()
                }
            }
            3 ->
            {
                common_alert_cancel.text = neg_btn
                common_alert_cancel.setOnClickListener {
                    dialog!!.dismiss()
                }
            }
        }

        common_alert_ok.setOnClickListener {
            when(code)
            {
                1 -> funtion_to_call(1)

                2 ->
                {
                    // On success the alert closes and the grid is rebuilt. On failure the alert
                    // closes and a code-1 error alert opens; the click already runs on the UI
                    // thread, so runOnUiThread runs it at once.
                    if (confirm_delete()) {
                        if(dialog!!.isShowing)
                        {
                            dialog!!.dismiss()
                        }
                        funtion_to_call(2)
                    } else {
                        dialog!!.dismiss()
                        context.runOnUiThread {
                            show_alert(context.getString(R.string.error), context.getString(R.string.error_in_del),
                                context.getString(R.string.ok), "", 1)
                        }
                    }
                }

                3 ->
                {
                    if (unlock()){

                        if(dialog!!.isShowing)
                        {
                            dialog!!.dismiss()
                        }
                        // When no items remain, this call starts MainFragment and finishes the
                        // activity, which the next line checks.
                        funtion_to_call(3)
                        // With nothing left, the screen has closed: no dialog on it.
                        if (isFinishing) return@setOnClickListener
                        // A progress dialog that can't be cancelled by back or outside touch.
                        // common_alert_title is rebound to this dialog's title so successAlert
                        // updates this one.
                        dialog = Dialog(context)
                        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog!!.setContentView(R.layout.success_alert)
                        dialog!!.window?.setBackgroundDrawableResource(android.R.color.transparent)
                        dialog!!.setCanceledOnTouchOutside(false)
                        dialog!!.setCancelable(false)

                        common_alert_title = dialog!!.findViewById(R.id.common_alert_title)

                        // A load starts only if none is running and no ad is held. loadAd shows
                        // the ad as soon as it loads, and successAlert runs when it is dismissed,
                        // fails to show or fails to load.
                        MobileAds.initialize(context) {}

                        if (!adIsLoading && interstitialAd == null) {
                            adIsLoading = true
                            loadAd()
                        }

                        common_alert_title.text = "Processing..Please Wait 3"

                        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        try
                        {
                            // An exception from showing the dialog is logged and otherwise
                            // ignored.
                            dialog!!.show()
                        }catch (e : java.lang.Exception)
                        {
                            e.printStackTrace()
                        }
                    }else
                    {
                        dialog!!.dismiss()
                        context.runOnUiThread {
                            show_alert(context.getString(R.string.alert), context.getString(R.string.error_in_unlock),
                                context.getString(R.string.ok), "", 1
                            )
                        }
                    }
                }
            }
        }

        common_alert_cancel.setOnClickListener{
            dialog!!.dismiss()
        }
        dialog!!.show()
    }

    /**
     * Acts only while the current dialog is showing. It swaps the spinner for the success icon,
     * sets the title to the unlock string and reveals the close button, which opens MainFragment
     * and finishes.
     */
    private fun successAlert() {
        if(dialog != null && dialog!!.isShowing())
        {
            val success_icon = dialog!!.findViewById<ImageView>(R.id.success_icon)
            val progressBar = dialog!!.findViewById<ProgressBar>(R.id.success_loading)
            common_alert_title.text = getText(R.string.unlock)
            success_icon.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            val closeSucc = dialog!!.findViewById<ImageView>(R.id.succ_close)
            closeSucc.setOnClickListener {
                this.startActivity(Intent(this, MainFragment::class.java))
                this.finish()
            }
            closeSucc.visibility = View.VISIBLE
        }
    }
    /**
     * Holds a loaded ad until it is shown; it is cleared after dismissal or a failed show, so the
     * next unlock loads a new one.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Set before each load and cleared in both load callbacks, so two load requests never run at
     * once.
     */
    private var adIsLoading = false

    private var mHeightPixels = 0
    private var mWidthPixels = 0

    /**
     * Loads an interstitial with the unit id from R.string.fullscreenAds, using this activity as
     * context.
     */
    private fun loadAd() {
        // Request an interstitial ad; the success dialog is finished once it is shown or fails.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.fullscreenAds),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(ContentValues.TAG, "Ad was loaded.")
                    interstitialAd = ad
                    adIsLoading = false
                    // A loaded ad is shown right away, not kept for later.
                    showInterstitial()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    interstitialAd = null
                    adIsLoading = false

                    // A failed load still completes the progress dialog, so the user isn't left
                    // waiting.
                    successAlert()
                }
            }
        )
    }

    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise load one.
        if (interstitialAd != null) {
            // The callback is set before show so that dismissal or a failed show reaches
            // successAlert.
            interstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        Log.d(ContentValues.TAG, "Ad was dismissed.")
                        interstitialAd = null
                        successAlert()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.d(ContentValues.TAG, "Ad failed to show.")
                        interstitialAd = null
                        successAlert()

                    }
                    override fun onAdShowedFullScreenContent() {}
                }

            interstitialAd?.show(this)
        } else if (!adIsLoading && interstitialAd == null) {
            adIsLoading = true
            loadAd()
        }
    }
}
