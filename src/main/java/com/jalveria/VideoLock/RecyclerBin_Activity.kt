/*
 * Shows the recycle-bin videos of one folder in a grid and lets the user restore them or delete
 * them for good. Rows from QueryDB become ImageBean items in temp_file_bean, which backs a
 * VideoAdapterGrid, and the current selection lives in the adapter's imgPath list as imgID
 * strings. The three bottom-bar buttons either toggle select-all or open a confirmation dialog
 * through show_alert. That dialog's OK handler runs restore or confirm_delete and then rebuilds
 * the grid through funtion_to_call. Both actions drop the matched items from temp_file_bean before
 * they touch the database, so the rebuilt grid no longer shows them. Lifecycle hooks pause and
 * resume the banner ad, close the task when paused with the screen off, and hand off to
 * MainVideoFolder when Common.is_resume_needed is set.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.adapter.VideoAdapterGrid
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Common
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

class RecyclerBin_Activity : AppCompatActivity(), View.OnClickListener {
    /**
     * Folder whose bin entries are listed; initUI sets it from the "FolderName" extra or from
     * Common.folderName, and firstLoad reads it with !!, so it must be non-null by then.
     */
    private var folderName: String? = ""

    lateinit var toolbar: Toolbar
    private lateinit var gv_folder: GridView
    lateinit var bottom_b1: ImageButton
    lateinit var bottom_b2: ImageButton
    lateinit var bottom_b3: ImageButton
    private lateinit var bottom_navigation: LinearLayout
    /**
     * Decides which way the select-all button toggles; each grid rebuild resets it to false
     * together with the select-all icon so flag and icon stay in step.
     */
    private var isSelectAll = false
    private var bottom_include: LinearLayout? = null
    private lateinit var adapter: VideoAdapterGrid
    private lateinit var img_empty_ly: LinearLayout
    /**
     * Raw rows from QueryDB; only firstLoad reads them, to build temp_file_bean.
     */
    private lateinit var file_Bean: ArrayList<FileBean>
    /**
     * Live list behind the adapter; restore and confirm_delete remove entries from it in place.
     */
    private lateinit var temp_file_bean: ArrayList<ImageBean>
    /**
     * Scratch list that restore and confirm_delete rebuild on every run, holding copies of the
     * items that matched the selection.
     */
    private lateinit var imgBean: ArrayList<ImageBean>
    lateinit var common_alert_msg: TextView
    /**
     * Holds the dialog most recently built by show_alert; each call replaces it, and the click
     * listeners read this field when clicked.
     */
    var dialog: Dialog? = null
    lateinit var common_alert_ok: Button
    lateinit var common_alert_cancel: Button
    lateinit var common_alert_title: TextView

    private var mAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so that any theme it applies takes effect on the inflated
        // layout.
        AppUtils.Apptheme(this)
        setContentView(R.layout.activity_recycler_bin)
        // initUI must run first because firstLoad needs folderName and the views it looks up.
        initUI()
        firstLoad()
    }

    private fun initUI() {
        gv_folder = findViewById(R.id.gv_folder)
        toolbar = findViewById(R.id.toolbar_bin)
        // extras!! is safe here because getStringExtra only returns non-null when the extras
        // bundle exists.
        folderName = if (intent.getStringExtra("FolderName") != null) intent.extras!!
            .getString("FolderName") else Common.folderName
        setSupportActionBar(toolbar)
        if (null != supportActionBar) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle("Recycle Bin")
        }
        bottom_b1 = findViewById(R.id.bottom_bar_1)
        bottom_b2 = findViewById(R.id.bottom_bar_2)
        bottom_b3 = findViewById(R.id.bottom_bar_3)
        mAdView = findViewById(R.id.admob_adview)
        bottom_navigation = findViewById(R.id.bottom_navigation)
        img_empty_ly = findViewById(R.id.img_empty_ly)
        bottom_include = findViewById(R.id.bottom_include)
        bottom_b1.setImageResource(R.drawable.bottom_restore_icon)
        bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
        bottom_b3.setImageResource(R.drawable.bottom_delete_icon)
        // The Up arrow opens MainFragment and finishes this screen instead of popping the back
        // stack.
        toolbar.setNavigationOnClickListener { v: View? ->
            val intent = Intent(this, MainFragment::class.java)
            this.startActivity(intent)
            this.finish()
        }
    }

    public override fun onResume() {
        super.onResume()
        // Resume the AdView.
        mAdView?.resume()
        if (Common.is_resume_needed) {
            // The flag is cleared before redirecting so that the next resume of any screen does
            // not redirect again.
            Common.is_resume_needed = false
            val intent = Intent(applicationContext,
                MainVideoFolder::class.java)
            intent.putExtra("FolderName", Common.folderName)
            startActivity(intent)
            finish()
        }
    }

    public override fun onPause() {
        super.onPause()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn: Boolean = powerManager.isScreenOn
        // When the pause comes from the screen turning off, finishAffinity closes this activity
        // and every one below it in the same task.
        if (!isScreenOn) {
            finishAffinity()
        }

        // Pause the AdView.
        mAdView?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Items are only ever added here; later changes come from restore, confirm_delete and the
     * selection toggles. Example: three matching rows give three tiles that all start unselected.
     */
    private fun firstLoad() {
        val db = QueryDB(applicationContext)
        file_Bean = db.getImageDetails("Video", folderName!!, "1", true)
        temp_file_bean = ArrayList()
        for (i in file_Bean.indices) {
            val bean = ImageBean()
            // imgID holds the app-side file path, which is also the key that selection in imgPath
            // matches against, while orginal_src_path is the key for database updates.
            bean.imgID = file_Bean[i].app_file_url
            bean.orginal_src_path = file_Bean[i].org_img_file_url
            bean.isEnable = false
            bean.isChecked = false
            temp_file_bean.add(bean)
        }
        // adapter is assigned only in this branch; in the empty branch the bottom bar that reaches
        // adapter stays hidden.
        if (temp_file_bean.size > 0) {
            adapter = VideoAdapterGrid(this, temp_file_bean, false)
            gv_folder.adapter = adapter
            adapter.notifyDataSetChanged()
            gv_folder.visibility = View.VISIBLE
            img_empty_ly.visibility = View.GONE
            bottom_navigation.visibility = View.VISIBLE
        } else {
            gv_folder.visibility = View.GONE
            img_empty_ly.visibility = View.VISIBLE
            bottom_navigation.visibility = View.GONE
        }
    }

    /**
     * Code 1 only dismisses the dialog and code 2 delegates to refreshList. Code 3 also clears
     * isEnable and isChecked on every remaining item before it rebuilds. The dialog calls it with
     * 3 after a restore and with 2 after a delete.
     */
    fun funtion_to_call(type: Int) {
        when (type) {
            1 -> dialog!!.dismiss()
            2 -> refreshList()
            3 -> if (temp_file_bean.size > 0) {
                for (i in temp_file_bean.indices) {
                    temp_file_bean[i].isEnable = false
                    temp_file_bean[i].isChecked = false
                }
                // The old adapter's selection is cleared before a new adapter replaces it over the
                // same temp_file_bean list.
                adapter.imgPath.clear()
                isSelectAll = false
                bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
                adapter = VideoAdapterGrid(this, temp_file_bean, false)
                gv_folder.adapter = adapter
                adapter.notifyDataSetChanged()
                gv_folder.visibility = View.VISIBLE
                img_empty_ly.visibility = View.GONE
                bottom_navigation.visibility = View.VISIBLE
            } else {
                gv_folder.visibility = View.GONE
                img_empty_ly.visibility = View.VISIBLE
                bottom_navigation.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the grid over the current temp_file_bean without touching the items' own isEnable
     * or isChecked flags; that is the only difference from funtion_to_call(3). An empty list swaps
     * to the empty-state layout.
     */
    fun refreshList() {
        if (temp_file_bean.size > 0) {
            adapter.imgPath.clear()
            isSelectAll = false
            bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
            adapter = VideoAdapterGrid(this, temp_file_bean, false)
            gv_folder.adapter = adapter
            adapter.notifyDataSetChanged()
            gv_folder.visibility = View.VISIBLE
            img_empty_ly.visibility = View.GONE
            bottom_navigation.visibility = View.VISIBLE
        } else {
            gv_folder.visibility = View.GONE
            img_empty_ly.visibility = View.VISIBLE
            bottom_navigation.visibility = View.GONE
        }
    }

    /**
     * A directory is walked entry by entry. A plain file is copied to File(dstDir, folderName).
     * The method returns true unless an exception escapes or a file's copy fails.
     */
    private fun copyFileOrDirectory(srcDir: String, dstDir: String, folderName: String): Boolean {
        try {
            val src = File(srcDir)
            val dst = File(dstDir, folderName)
            if (src.isDirectory) {
                // list() returns null for an unreadable directory, and then files.size throws; the
                // catch below turns that into false.
                val files = src.list()
                val filesLength = files.size
                for (i in 0 until filesLength) {
                    val src1 = File(src, files[i]).path
                    val dst1 = dst.path
                    // Each child is joined to src, while dst.path, which already ends in
                    // folderName, becomes the next dstDir. Example: ("/a", "/b", "f") with child
                    // "x" leads to ("/a/x", "/b/f", "f"), which copies to /b/f/f.
                    copyFileOrDirectory(src1, dst1, folderName)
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

    @Throws(IOException::class)
    private fun copyFile(sourceFile: File, destFile: File): Boolean {
        // The parent directories and an empty target file are created outside the try, so an
        // IOException here propagates to the caller, whose catch in copyFileOrDirectory returns
        // false.
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) destFile.createNewFile()
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            println("Source $source")
            // FileOutputStream truncates the target, then the channel copies source.size() bytes
            // into it starting at position 0.
            destination.transferFrom(source, 0, source.size())
            return true
        } catch (e: Exception) {
            return false
        } finally {
            // Both channels are closed whether or not the transfer worked; either can still be
            // null if opening a stream threw.
            source?.close()
            destination?.close()
        }
    }

    /**
     * With an empty selection it returns true and changes nothing. Otherwise each item is matched
     * case-insensitively against imgPath, and the break adds an item only once even when its path
     * appears twice. Matched items are removed from temp_file_bean, their rows are deleted by
     * original path, and then the directory holding each app copy is emptied and removed. Any
     * exception returns false, but removals done before it remain.
     */
    fun confirm_delete(): Boolean {
        try {
            if (adapter.imgPath.size > 0) {
                val positionList = ArrayList<String>()
                imgBean = ArrayList()
                for (i in temp_file_bean.indices) {
                    for (j in 0 until adapter.imgPath.size) {
                        if (temp_file_bean[i].imgID.equals(adapter.imgPath[j], ignoreCase = true)) {
                            val bean = ImageBean()
                            bean.imgID = temp_file_bean[i].imgID
                            bean.orginal_src_path = temp_file_bean[i].orginal_src_path
                            positionList.add(i.toString())
                            imgBean.add(bean)
                            break
                        }
                    }
                }
                // Remove from the highest index down so earlier removals don't shift later ones
                for (i in positionList.size - 1 downTo 0) {
                    temp_file_bean.removeAt(positionList[i].toInt())
                }
                for (i in imgBean.indices) {
                    val db = QueryDB(applicationContext)
                    db.deleteImage(imgBean[i].orginal_src_path!!)
                    // The folder is the imgID with its last segment stripped. Example:
                    // "/x/bin/v1/clip.mp4" gives "/x/bin/v1".
                    val folderPath = getFolderName(imgBean[i].imgID)
                    val folder = File(folderPath)
                    // listFiles() returns null when the folder is missing, which throws inside
                    // this loop and makes the method return false.
                    for (childFile in folder.listFiles()) {
                        childFile.delete()
                    }
                    folder.delete()
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Uses the same matching and removal as confirm_delete but has no empty-selection check;
     * onClick opens the restore dialog only when imgPath is non-empty. Only the database recycler
     * flag is set to "0"; no files are moved or deleted.
     */
    fun restore(): Boolean {
        try {
            val positionList = ArrayList<String>()
            imgBean = ArrayList()
            for (i in temp_file_bean.indices) {
                for (j in 0 until adapter.imgPath.size) {
                    if (temp_file_bean[i].imgID.equals(adapter.imgPath[j], ignoreCase = true)) {
                        val bean = ImageBean()
                        bean.imgID = temp_file_bean[i].imgID
                        bean.orginal_src_path = temp_file_bean[i].orginal_src_path
                        positionList.add(i.toString())
                        imgBean.add(bean)
                        break
                    }
                }
            }
            // Indexes were collected in ascending order, so walking backwards works. Example:
            // ["1","4"] removes index 4 first, so index 1 still names the intended item.
            for (i in positionList.size - 1 downTo 0) {
                temp_file_bean.removeAt(positionList[i].toInt())
            }
            for (i in imgBean.indices) {
                val db = QueryDB(applicationContext)
                db.updateRecycler(imgBean[i].orginal_src_path!!, "0")
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    @Suppress("unused")
    private fun getFileName(file: String): String {
        return try {
            // When there is no "/", lastIndexOf gives -1, so the substring starts at 0 and returns
            // the whole string. Example: "/a/b.mp4" gives "b.mp4".
            file.substring(file.lastIndexOf("/") + 1)
        } catch (e: Exception) {
            ""
        }
    }

    private fun getFolderName(file: String?): String {
        return try {
            // A null input or a string without "/" (substring(0, -1)) throws, and the catch
            // returns "".
            file!!.substring(0, file.lastIndexOf("/"))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Restore (bar 1) and delete (bar 3) ask for confirmation only when something is selected;
     * otherwise they show a code-1 notice that only dismisses. Bar 2 toggles between selecting and
     * clearing every item.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.bottom_bar_1 -> if (adapter.imgPath.size > 0) {
                show_alert(
                    getString(R.string.alert),
                    getString(R.string.do_u_want_to_restore),
                    getString(R.string.ok_restore),
                    getString(R.string.no_cancel),
                    3)
            } else {
                show_alert(getString(R.string.alert),
                    getString(R.string.unlock_empty_select),
                    getString(R.string.ok),
                    "",
                    1)
            }
            R.id.bottom_bar_2 -> if (!isSelectAll) {
                // imgPath is cleared first so that repeated select-all taps do not add the same
                // imgID twice.
                adapter.imgPath.clear()
                for (i in temp_file_bean.indices) {
                    temp_file_bean[i].isEnable = true
                    temp_file_bean[i].isChecked = true
                    adapter.imgPath.add(temp_file_bean[i].imgID)
                }
                adapter.notifyDataSetChanged()
                // invalidateViews makes the cells already on screen redraw with their new checked
                // state.
                gv_folder.invalidateViews()
                bottom_b2.setImageResource(R.drawable.bottom_unselect_all_icon)
                isSelectAll = true
            } else {
                adapter.imgPath.clear()
                for (i in temp_file_bean.indices) {
                    temp_file_bean[i].isEnable = false
                    temp_file_bean[i].isChecked = false
                }
                adapter.notifyDataSetChanged()
                gv_folder.invalidateViews()
                bottom_b2.setImageResource(R.drawable.bottom_select_all_icon)
                isSelectAll = false
            }
            R.id.bottom_bar_3 -> if (adapter.imgPath.size > 0) {
                show_alert(getString(R.string.alert),
                    getString(R.string.delete_videos),
                    getString(R.string.ok_delete),
                    getString(R.string.no_cancel),
                    2)
            } else {
                show_alert(getString(R.string.alert),
                    getString(R.string.delete_empty_select),
                    getString(R.string.ok),
                    "",
                    1)
            }
        }
    }

    /**
     * The code decides what OK does: 3 restores, 2 deletes, and 1 only dismisses. Each call builds
     * a fresh dialog and overwrites both dialog and the common_alert view fields.
     */
    fun show_alert(
        title: String,
        msg: String,
        pos_btn: String,
        neg_btn: String,
        code: Int,
    ) {
        dialog = Dialog(this)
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
        // Clears the default window background so only the layout's own drawing is visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        when (code) {
            3 -> {
                common_alert_cancel.text = neg_btn
                common_alert_cancel.setOnClickListener { dialog!!.dismiss() }
            }
            2 -> {
                common_alert_cancel.text = neg_btn
                common_alert_cancel.setOnClickListener { dialog!!.dismiss() }
            }
        }
        common_alert_ok.setOnClickListener {
            when (code) {
                // On success the dialog is dismissed if it is still showing, then the grid is
                // reset. On failure a code-1 error dialog is built, which replaces the dialog
                // field.
                3 -> if (restore()) {
                    if (dialog!!.isShowing) dialog!!.dismiss()
                    funtion_to_call(3)
                } else {
                    dialog!!.dismiss()
                    runOnUiThread {
                        show_alert(getString(R.string.error),
                            getString(R.string.error_in_unlock),
                            getString(R.string.ok),
                            "",
                            1)
                    }
                }
                2 -> if (confirm_delete()) {
                    if (dialog!!.isShowing) dialog!!.dismiss()
                    funtion_to_call(2)
                } else {
                    dialog!!.dismiss()
                    runOnUiThread {
                        show_alert(getString(R.string.alert),
                            getString(R.string.error_in_del),
                            getString(R.string.ok),
                            "",
                            1)
                    }
                }
                1 -> dialog!!.dismiss()
            }
        }
        // Set for every code and replaces the cancel listeners set above, so cancel always just
        // dismisses.
        common_alert_cancel.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()
    }

    /**
     * Makes the banner visible, attaches a listener whose overrides add nothing beyond super, and
     * loads a default AdRequest. A null mAdView or any other exception is only printed.
     */
    private fun admob_showads() {
        try {
            mAdView!!.visibility = View.VISIBLE
            val adRequest = AdRequest.Builder().build()
            mAdView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                }

                override fun onAdLoaded() {
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                }

                override fun onAdClosed() {
                }
            }
            mAdView!!.loadAd(adRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
