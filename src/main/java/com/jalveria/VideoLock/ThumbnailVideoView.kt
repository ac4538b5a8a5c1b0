/*
 * Shows the locked videos of one folder in a grid and lets the user select some of them to delete
 * or to restore ("unlock") to their original location. On creation the folder's rows are read from
 * QueryDB and turned into ImageBean items in temp_file_bean, which VideoAdapterGrid renders; the
 * adapter's imgPath list holds the imgID paths of the selected items and is what every bottom-bar
 * action reads. Delete and unlock both go through a confirmation dialog built by showAlert, and on
 * success the chosen items are removed from temp_file_bean and a new adapter is bound. A
 * successful unlock then shows a progress dialog, tries to load and show an interstitial ad, and
 * switches that dialog to its success state only after the ad is dismissed or fails. Whenever the
 * list ends up empty the screen returns to MainFragment and finishes.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.adapter.VideoAdapterGrid
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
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
import java.util.ArrayList

class ThumbnailVideoView : AppCompatActivity(), View.OnClickListener {
    var common_alert_title: TextView? = null
    var common_alert_msg: TextView? = null
    var common_alert_ok: Button? = null
    var common_alert_cancel: Button? = null
    /**
     * The one dialog currently shown; showAlert and the unlock success path replace it, while
     * funtionToCall(1), the cancel button and the ok handlers dismiss whatever it refers to at
     * that moment.
     */
    var dialog: Dialog? = null
    var gv_folder: GridView? = null
    private var toolbar: Toolbar? = null
    private var bottom_b1: ImageButton? = null
    private var bottom_b2: ImageButton? = null
    private var bottom_b3: ImageButton? = null
    /**
     * The folder whose videos are listed; it is the query key in firstLoad and the toolbar title.
     */
    private var folderName: String? = ""
    /**
     * True after bottom_bar_2 selected every item, so the next tap clears the selection instead;
     * each refresh resets it to false.
     */
    private var isSelectAll = false
    /**
     * Raw rows from QueryDB, read only in firstLoad to build temp_file_bean.
     */
    private var file_Bean: ArrayList<FileBean>? = null
    /**
     * Items backing the grid; confirm_delete and unlock remove entries in place, and its size
     * decides whether the screen stays open after a refresh.
     */
    private var temp_file_bean: ArrayList<ImageBean>? = null
    /**
     * Items picked by the last delete or unlock pass, copied out of temp_file_bean before those
     * entries are removed so their paths are still available for the file and database work.
     */
    private var imgBean: ArrayList<ImageBean>? = null
    private var adapter: VideoAdapterGrid? = null
     var m_banners: AdView? = null
   private var mHeightPixels = 0
    private var mWidthPixels :Int  = 0
    private var mAdView: AdView? = null
    private  var interstitialAd:InterstitialAd? = null
    /**
     * Set while an interstitial request is in flight so a second load is not started; both load
     * callbacks clear it.
     */
    private var adIsLoading = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window: Window = window;

        val background:Drawable =  resources.getDrawable(R.drawable.toolbar_bg);

        // Letting the window draw the system bar backgrounds with a transparent status bar makes
        // the toolbar_bg window background show behind the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(resources.getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);


        // The layout must be set before initUI, whose findViewById calls need it; firstLoad in
        // turn needs folderName and gv_folder from initUI.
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
        // The extra is checked first so the extras!! below is only reached when a "FolderName"
        // extra exists; otherwise the shared Common.folderName is used.
        folderName = if (getIntent().getStringExtra("FolderName") != null) {
            val bundle_from_mainfragment = intent.extras
            bundle_from_mainfragment!!.getString("FolderName")
        } else {
            Common.folderName
        }
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = folderName
        }
        // The Up arrow opens MainFragment and finishes this screen, the same exit as onBackPressed
        // but with the default animation.
        toolbar!!.setNavigationOnClickListener(View.OnClickListener {
            startActivity(Intent(this@ThumbnailVideoView, MainFragment::class.java))
            finish()
        })

    }

    override fun onResume() {
        super.onResume()
        // The banner view is resumed and paused with the activity.
        if (mAdView != null) {
            mAdView!!.resume()
        }
        // The flag is cleared before relaunching, so the new instance, which also passes through
        // onResume, does not restart itself again; the relaunch rebuilds the grid for
        // Common.folderName.
        if (Common.is_resume_needed) {
            Common.is_resume_needed = false
            val back_to_thumbnail_activity = Intent(applicationContext, ThumbnailVideoView::class.java)
            back_to_thumbnail_activity.putExtra("FolderName", Common.folderName)
            startActivity(back_to_thumbnail_activity)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mAdView != null) {
            mAdView!!.pause()
        }
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // When the screen has gone off while this activity pauses, finishAffinity closes it
        // together with the activities below it in the task that share its affinity.
        if (!powerManager.isScreenOn) {
            finishAffinity()
        }
    }

      override fun onDestroy() {

          super.onDestroy()


    }

    private fun firstLoad() {
        // Each returned row becomes an ImageBean whose imgID is the stored file's path
        // (app_file_url) and whose orginal_src_path is the location it is restored to on unlock;
        // every item starts unselected.
        file_Bean = QueryDB(applicationContext)
            .getImageDetails("Video", folderName!!, "1", false)
        temp_file_bean = ArrayList()
        for (i in file_Bean!!.indices) {
            val imgBean = ImageBean()
            imgBean.imgID = file_Bean!![i].app_file_url
            imgBean.orginal_src_path = file_Bean!![i].org_img_file_url
            imgBean.isEnable = false
            imgBean.isChecked = false
            temp_file_bean!!.add(imgBean)
        }
        // An empty folder has nothing to show, so the screen goes straight back to MainFragment.
        if (temp_file_bean!!.size > 0) {
            adapter = VideoAdapterGrid(this, temp_file_bean!!, false )
            gv_folder!!.adapter = adapter
        } else {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }

    }

    /**
     * Ok-button codes from showAlert: 1 only dismisses the dialog, 2 refreshes after a delete, and
     * 3 refreshes after an unlock, first clearing isEnable and isChecked on every remaining item.
     */
    fun funtionToCall(type: Int) {
        when (type) {
            1 ->
                dialog!!.dismiss()
            2 ->
                refreshList()
            3 -> {       //Unlock Fn      call

                if (temp_file_bean!!.size > 0) {
                    for (i in temp_file_bean!!.indices) {
                        temp_file_bean!![i].isEnable = false
                        temp_file_bean!![i].isChecked = false
                    }
                    // Selection, select-all flag and icon are reset so the next action starts with
                    // nothing chosen; a new adapter is then bound to the shortened list.
                    adapter!!.imgPath.clear()
                    isSelectAll = false
                    bottom_b2!!.setImageResource(R.drawable.bottom_select_all_icon)
                    adapter = VideoAdapterGrid(this, temp_file_bean!!, false)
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
     * Same reset as code 3 of funtionToCall but without touching item flags; an empty list sends
     * the user back to MainFragment instead.
     */
    fun refreshList() {
        if (temp_file_bean!!.size > 0) {
            adapter!!.imgPath.clear()
            isSelectAll = false
            bottom_b2!!.setImageResource(R.drawable.bottom_select_all_icon)
            adapter = VideoAdapterGrid(this, temp_file_bean!!, false)
            gv_folder!!.adapter = adapter
            adapter!!.notifyDataSetChanged()
        } else {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }
    }

    //Copy file or directory Start Here
    private fun copyFileOrDirectory(srcDir: String?, dstDir: String, fileName: String): Boolean {
        // A plain file is copied to dstDir/fileName and copyFile's result is returned. For a
        // directory each child is passed back in with dstDir/fileName as its new dstDir and the
        // same fileName, the children's results are not checked, and true is returned; any
        // exception yields false.
        return try {
            val src = File(srcDir)
            val dst = File(dstDir, fileName)
            if (src.isDirectory) {
                val files = src.list()
                val filesLength = files!!.size
                var i = 0
                while (i < filesLength) {
                    val src1 = File(src, files[i]).path
                    val dst1 = dst.path
                    copyFileOrDirectory(src1, dst1, fileName)
                    i++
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
     * Parent folders and the target file are created first, then the whole source is moved from
     * position 0 for source.size() bytes in one transferFrom call. A failure inside the try
     * returns false, and finally closes whichever channels were opened.
     */
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        return try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            println("Source $source")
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
     * Matches every grid item against the selected paths ignoring case, copies matches into
     * imgBean and removes them from temp_file_bean. With the "is_recycler" preference on, each
     * original path is only flagged "1" through updateRecycler and the files stay; otherwise the
     * row is deleted and the folder holding the stored file is emptied and removed. Returns false
     * only when that deleting loop throws.
     */
    fun confirm_delete(): Boolean {

        try {
            if (adapter!!.imgPath != null) {
                if (adapter!!.imgPath.size > 0) {
                    val positionList: MutableList<String> = ArrayList()
                    imgBean = ArrayList()
                    for (i in temp_file_bean!!.indices) {
                        for (j in adapter!!.imgPath.indices) {
                            if (temp_file_bean!![i].imgID.equals(adapter!!.imgPath[j], ignoreCase = true)) {
                                val imgs = ImageBean()
                                imgs.imgID = temp_file_bean!![i].imgID
                                imgs.orginal_src_path = temp_file_bean!![i].orginal_src_path
                                // Indices are collected in ascending order as strings; selecting
                                // items 1 and 3 of five gives ["1","3"].
                                positionList.add(i.toString())
                                imgBean!!.add(imgs)
                                // One match per item is enough, so a path listed twice in imgPath
                                // cannot add the same item twice.
                                break
                            }
                        }
                    }
                    // remove from the end so the earlier positions stay valid
                    for (i in positionList.indices.reversed()) {
                        // With ["1","3"], removing 3 then 1 leaves the old items 0, 2 and 4;
                        // removing 1 first would shift the old item 3 to index 2, and removing
                        // index 3 would then drop the old item 4.
                        val index = positionList[i].toInt()
                        temp_file_bean!!.removeAt(index)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (Util.getPreference(applicationContext, "is_recycler", false)) {
            for (i in imgBean!!.indices) {
                QueryDB(applicationContext)
                    .updateRecycler(imgBean!![i].orginal_src_path!!, "1")
            }
        } else {
            try {
                for (i in imgBean!!.indices) {
                    QueryDB(applicationContext)
                        .deleteImage(imgBean!![i].orginal_src_path!!)
                    // The whole parent folder of imgID is cleared, not only the file; delete()
                    // removes a folder only once it is empty. If the folder is missing, listFiles
                    // gives null, the loop throws and the catch returns false.
                    val file = File(getFolderName(imgBean!![i].imgID))
                    val allFiles = file.listFiles()
                    for (eachFile in allFiles) { // i.e. to remove them
                        eachFile.delete()
                    }
                    file.delete()
                }
            } catch (e: Exception) {
                return false
            }
        }
        return true
    }

     /**
      * Selects and removes items exactly as confirm_delete does, then copies each stored file back
      * to the folder and name taken from orginal_src_path. Only when a copy reports success are
      * its database row deleted, the restored path passed to the media scanner and the stored
      * file's folder removed. Any exception returns false.
      */
     fun unlock(): Boolean {
        try {
            /*
             * Remove Unlock Item
             * */
            val positionList: MutableList<String> = ArrayList()
            imgBean = ArrayList()
            for (i in temp_file_bean!!.indices) {
                for (j in adapter!!.imgPath.indices) {
                    if (temp_file_bean!![i].imgID.equals(adapter!!.imgPath[j], ignoreCase = true)) {
                        val imgs = ImageBean()
                        imgs.imgID = temp_file_bean!![i].imgID
                        imgs.orginal_src_path = temp_file_bean!![i].orginal_src_path
                        positionList.add(i.toString())
                        imgBean!!.add(imgs)
                        break
                    }
                }
            }
            var i = positionList.size - 1
            while (i >= 0) {
                val index = positionList[i].toInt()
                temp_file_bean!!.removeAt(index)
                i--
            }
            /*
            * Unlock - Copy and Delete
            * */
            for (i in imgBean!!.indices) {
                val src = imgBean!![i].imgID
                // For orginal_src_path "/x/Movies/clip.mp4" the copy goes into "/x/Movies" as
                // "clip.mp4".
                val dstFolderLocation = getFolderName(imgBean!![i].orginal_src_path)
                val fileName = getFileName(imgBean!![i].orginal_src_path)

                // copying file from srcLocation to dstLocation
                if (copyFileOrDirectory(src, dstFolderLocation, fileName)) {
                    QueryDB(applicationContext)
                        .deleteImage(imgBean!![i].orginal_src_path!!)
                    // A null mime-type array lets the scanner work out the type from the file; the
                    // completion callback does nothing.
                    MediaScannerConnection.scanFile(
                        applicationContext, arrayOf(
                            imgBean!![i].orginal_src_path
                        ), null
                    ) { path, uri -> }

                    // deleting the file
                    val file = File(getFolderName(imgBean!![i].imgID))
                    val allFiles = file.listFiles()
                    for (eachFile in allFiles) { // i.e. to remove them
                        eachFile.delete()
                    }
                    file.delete()
                }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Returns the text after the last '/': "/x/y/clip.mp4" gives "clip.mp4". With no '/'
     * lastIndexOf is -1, so the whole string comes back; a null path throws on !! and "" is
     * returned.
     */
    private fun getFileName(file_path: String?): String {
        return try {
            file_path!!.substring(file_path.lastIndexOf("/") + 1)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns the text before the last '/': "/x/y/clip.mp4" gives "/x/y". With no '/' substring(0,
     * -1) throws and "" is returned, as it is for null.
     */
    private fun getFolderName(file_path: String?): String {
        return try {
            file_path!!.substring(0, file_path.lastIndexOf("/"))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Back always returns to MainFragment with no transition, using both
     * overridePendingTransition(0, 0) and FLAG_ACTIVITY_NO_ANIMATION, and finishes this screen.
     */
    override fun onBackPressed() {
        val mainFragment = Intent(applicationContext, MainFragment::class.java)
        overridePendingTransition(0, 0)
        mainFragment.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(mainFragment)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_1 -> {
                // With a selection the unlock confirmation (code 3) is shown; otherwise an
                // information alert (code 1) with an empty cancel label.
                if (adapter!!.imgPath.size > 0) {
                    showAlert(
                        getString(R.string.alert), getString(R.string.do_u_want_to_unlock),
                        getString(R.string.ok_unlock), getString(R.string.no_cancel), 3
                    )
                } else {
                    showAlert(
                        getString(R.string.alert), getString(R.string.unlock_empty_select),
                        getString(R.string.ok), "", 1
                    )
                }
            }
            // Select all clears imgPath first so no path is added twice, then marks every item and
            // adds its imgID; notifyDataSetChanged plus invalidateViews redraws the visible cells
            // with the new state.
            R.id.bottom_bar_2 -> if (!isSelectAll) {
                adapter!!.imgPath.clear()
                for (i in temp_file_bean!!.indices) {
                    temp_file_bean!![i].isEnable = true
                    temp_file_bean!![i].isChecked = true
                    adapter!!.imgPath.add(temp_file_bean!![i].imgID)
                }
                adapter!!.notifyDataSetChanged()
                gv_folder!!.invalidateViews()
                bottom_b2!!.setImageResource(R.drawable.bottom_unselect_all_icon)
                isSelectAll = true
            } else {
                adapter!!.imgPath.clear()
                for (i in temp_file_bean!!.indices) {
                    temp_file_bean!![i].isEnable = false
                    temp_file_bean!![i].isChecked = false
                }
                adapter!!.notifyDataSetChanged()
                gv_folder!!.invalidateViews()
                bottom_b2!!.setImageResource(R.drawable.bottom_select_all_icon)
                isSelectAll = false
            }
            // Same pattern as bottom_bar_1 for deleting: code 2 with a selection, code 1 without.
            R.id.bottom_bar_3 -> if (adapter!!.imgPath.size > 0) {
                showAlert(
                    getString(R.string.alert), getString(R.string.delete_videos),
                    getString(R.string.ok_delete), getString(R.string.no_cancel), 2
                )
            } else {
                showAlert(
                    getString(R.string.alert), getString(R.string.delete_empty_select),
                    getString(R.string.ok), "", 1
                )
            }
        }
    }

    /*PopUp alert call*/
     fun showAlert(title: String?, msg: String?, pos_btn: String?, neg_btn: String?, code: Int) {
        // Each call inflates a new common_alert dialog and stores it in dialog, replacing the
        // previous reference. The code picks the ok action: 1 just dismisses, 2 deletes, 3
        // unlocks. Cancel always dismisses because the listener is set again after the when block
        // for every code.
        dialog = Dialog(this@ThumbnailVideoView)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.common_alert)
        common_alert_title = dialog!!.findViewById(R.id.common_alert_title)
        common_alert_msg = dialog!!.findViewById(R.id.common_alert_msg)
        common_alert_ok = dialog!!.findViewById(R.id.common_alert_ok)
        common_alert_cancel = dialog!!.findViewById(R.id.common_alert_cancel)
        common_alert_title!!.text = title
        common_alert_msg!!.text = msg
        common_alert_ok!!.text = pos_btn
        common_alert_cancel!!.text = neg_btn
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        when (code) {
            2 -> {
                common_alert_cancel!!.text = neg_btn
                common_alert_cancel!!.setOnClickListener { v -> dialog!!.dismiss() }
            }
            3 -> {
                common_alert_cancel!!.text = neg_btn
                common_alert_cancel!!.setOnClickListener { v -> dialog!!.dismiss() }
            }
        }
        common_alert_ok!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                when (code) {
                    1 -> funtionToCall(1)
                    // On a failed delete the confirmation is dismissed and replaced by an error
                    // alert with code 1.
                    2 -> if (confirm_delete()) {
                        if (dialog!!.isShowing) {
                            dialog!!.dismiss()
                        }
                        funtionToCall(2)
                    } else {
                        dialog!!.dismiss()
                        runOnUiThread {
                            showAlert(
                                getString(R.string.error),
                                getString(R.string.error_in_del),
                                getString(R.string.ok),
                                "",
                                1
                            )
                        }
                    }
                    3 -> if (unlock()) {
                        if (dialog!!.isShowing) {
                            dialog!!.dismiss()
                        }
                        funtionToCall(3)
                        // With nothing left, the screen has closed: no dialog on it.
                        if (isFinishing) return

                        // The success dialog cannot be cancelled by back or outside touch, so the
                        // user leaves it only through the close icon that successAlert reveals.
                        dialog = Dialog(this@ThumbnailVideoView)
                        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog!!.setContentView(R.layout.success_alert)
                        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                        dialog!!.setCanceledOnTouchOutside(false)
                        dialog!!.setCancelable(false)
                        common_alert_title = dialog!!.findViewById<TextView>(R.id.common_alert_title)
                         // The ads SDK is initialised with an empty completion listener, and a
                         // load starts only if none is running and no ad is held.
                         MobileAds.initialize(this@ThumbnailVideoView) {}
                         if (!adIsLoading && interstitialAd == null) {
                            adIsLoading = true
                            loadAd()
                        }
                        // Placeholder text shown with the progress bar until successAlert replaces
                        // it with the unlock string.
                        common_alert_title!!.text = "Processing..Please Wait 1"
                        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        try {

                            dialog!!.show()


                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        // On a failed unlock the confirmation is dismissed and replaced by an
                        // error alert with code 1.
                        dialog!!.dismiss()
                        runOnUiThread {
                            showAlert(
                                getString(R.string.alert),
                                getString(R.string.error_in_unlock),
                                getString(R.string.ok),
                                "",
                                1
                            )
                        }
                    }
                }
            }
        })
        common_alert_cancel!!.setOnClickListener { v -> dialog!!.dismiss() }
        dialog!!.show()
    }

    private fun successAlert() {
        // Runs from the ad callbacks and changes nothing unless the success dialog is still
        // showing; common_alert_title here is that dialog's title, set when it was built.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                val sImage = dialog!!.findViewById<ImageView>(R.id.success_icon)
                val progress = dialog!!.findViewById<ProgressBar>(R.id.success_loading)
                // Progress bar is hidden and the success icon shown; the close icon then becomes
                // the only way out, going to MainFragment and finishing.
                common_alert_title!!.text = getText(R.string.unlock)
                sImage.visibility = View.VISIBLE
                progress.visibility = View.GONE
                val close = dialog!!.findViewById<ImageView>(R.id.succ_close)
                close.setOnClickListener { v ->

                    startActivity(Intent(this@ThumbnailVideoView,
                        MainFragment::class.java))
                    finish()
                }
                close.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Both outcomes clear adIsLoading: a failed load goes straight to successAlert, a loaded ad is
     * kept and shown at once.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.fullscreenAds), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error
                interstitialAd = null
                adIsLoading = false
                successAlert()
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d(ContentValues.TAG, "Ad was loaded.")
                interstitialAd = ad
                adIsLoading = false
                showInterstitial()
            }
        })
    }
    /**
     * After the ad is dismissed or fails to show, the reference is dropped and successAlert
     * completes the unlock dialog. With no ad held, a load starts only if none is already running.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready, otherwise start loading one.
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(ContentValues.TAG, "Ad was dismissed.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    interstitialAd = null

                    successAlert()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(ContentValues.TAG, "Ad failed to show.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    interstitialAd = null

                    successAlert()
                }

                override fun onAdShowedFullScreenContent() {
                }
            })
            interstitialAd?.show(this@ThumbnailVideoView)
        } else {
            if (!adIsLoading && interstitialAd == null) {
                adIsLoading = true
                loadAd()
            }
        }
    }
}
