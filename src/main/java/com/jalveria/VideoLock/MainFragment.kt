/*
 * Main screen of a video-locking app: it shows folders of hidden videos read through QueryDB,
 * encrypts newly picked videos into app storage, and hosts a navigation drawer leading to other
 * screens. Setup in onCreate runs only on API 30 and above when all-files access is granted. While
 * access is missing, onResume shows a blocking dialog that opens the system settings and sets
 * Common.isPermissionIntent, and the next onResume then recreates the activity so onCreate runs
 * again. Picked files reach onActivityResult, which resolves them to paths and passes them to
 * setImageFiles. That task encrypts each file with SecretFile, inserts a FileBean row, and then
 * calls getFolderDetails to rebuild the grid. Common carries process-wide flags (isVideo,
 * is_resume_needed, isPermissionIntent, folderName) that are read and written here.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalveria.VideoLock.bean.Datatype
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.FolderBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.GridSpacingItemDecoration
import com.jalveria.VideoLock.support.InAppUpdate
import com.jalveria.VideoLock.support.SecretFile
import com.jalveria.VideoLock.support.Util
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Most view fields are lateinit and are bound in Initial_View and createInstance, so any member
 * that touches them needs onCreate's access-granted branch to have run first.
 */
class MainFragment : AppCompatActivity() {
    /**
     * Drawer entries in display order. NavigationLeftAdapter shows element n-1 at row n, and the
     * click branches in its onBindViewHolder are keyed on row number, so this order and those
     * branches must change together.
     */
    private val leftMenuData = ArrayList<Datatype>()

    /**
     * Folder list with duplicate folder names removed; getFolderDetails builds it and hands it to
     * ListAdapter.
     */
    private lateinit var fb_Bean: ArrayList<FolderBean>
    /**
     * Shared by showPopUp and show_exit_alert, and each call replaces the reference. Their click
     * listeners dismiss whatever dialog the field holds at the moment of the click.
     */
    var dialog: Dialog? = null
    private lateinit var appUpdateManager: AppUpdateManager

    private lateinit var empty_img_iv: ImageView
    private lateinit var empty_view_rl: RelativeLayout
    private lateinit var img_empty_getstarted: TextView
    private lateinit var folder_gv: RecyclerView
    /**
     * Raw rows from QueryDB for type "Video", which can hold several rows per folder name;
     * createInstance first sets it to an empty list.
     */
    private lateinit var folderBean: ArrayList<FolderBean>
    private lateinit var folderAdapter: ListAdapter
    /**
     * When true, the immediate update flow is chosen; when false, the flexible one. The choice is
     * used both in checkForForceUpdates and in onResume.
     */
    private var IsForceUpdate = true

    var doubleBackToExitPressedOnce = false

    /**
     * Paths from the last picker result; it stays null until a result that carries clip data
     * arrives.
     */
    private var filePath: ArrayList<String>? = null
    private lateinit var toolbar: Toolbar
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerList: RecyclerView
    private var mDrawerTitle: CharSequence? = null
    var mDrawerToggle: ActionBarDrawerToggle? = null
    private lateinit var mNavigationDrawerItemTitles: Array<String>
    private var mTitle: CharSequence? = null
    private lateinit var add_img_btn: FloatingActionButton
    private lateinit var navigationLeftAdapter: NavigationLeftAdapter

    private lateinit var file_Bean: ArrayList<FileBean>
    /**
     * Reloads folders from the database and either fills the grid or shows the empty view. Rows
     * sharing a folder name collapse to the first one seen, keeping that row's URL and count. For
     * example, rows (Movies, a.mp4, 3), (Movies, b.mp4, 3) and (Camera, c.mp4, 1) give two cards,
     * and Movies uses a.mp4 for its thumbnail. It needs createInstance to have bound empty_view_rl
     * and folder_gv, and it builds a new ListAdapter on each call.
     */
    private fun getFolderDetails() {

        folderBean = QueryDB(applicationContext).getFolderDetails("Video")
        if (folderBean.size > 0) {
            empty_view_rl.visibility = View.GONE

            fb_Bean = ArrayList<FolderBean>()
            val folder_hash: MutableSet<String> = HashSet()
            for (beans in folderBean) {
                if (!folder_hash.contains(beans.folderName)) {
                    val fb_Beans = FolderBean()
                    folder_hash.add(beans.folderName)
                    println(beans.folderName + beans.folderFileUrl)
                    fb_Beans.folderName = beans.folderName
                    fb_Beans.folderFileUrl = beans.folderFileUrl
                    fb_Beans.folderCount = beans.folderCount
                    fb_Bean.add(fb_Beans)
                }
            }
            folderAdapter = ListAdapter(this, fb_Bean)
            folder_gv.adapter = folderAdapter
            folderAdapter.notifyDataSetChanged()
        } else {
            // Empty case: shows the video placeholder image and the no-videos message in place of
            // the grid.
            empty_view_rl.visibility = View.VISIBLE
            empty_img_iv.setImageResource(R.drawable.empty_video)
            img_empty_getstarted.setText(R.string.no_videos)
        }
    }

    /**
     * Sets up the update flow, window styling and layout. Then, only with all-files access on API
     * 30 and above, it binds views, fills the drawer and grid, and wires the drawer toggle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkForForceUpdates assigns a new manager before starting the flow, so the one created
        // here is replaced.
        appUpdateManager = AppUpdateManagerFactory.create(this)
        checkForForceUpdates()
        val window = this@MainFragment.window
        val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.toolbar_bg)
        // statusBarColor only takes effect with this flag set; with a transparent status bar, the
        // window background drawable shows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // finally change the color
        window.statusBarColor = resources.getColor(android.R.color.transparent)
        window.setBackgroundDrawable(drawable)
        // Must come before the findViewById calls in Initial_View and createInstance.
        setContentView(R.layout.main_fragment)
        // Below API 30, or without all-files access, only the layout is shown. Nothing is bound,
        // and mDrawerToggle stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                // Order matters here. Initial_View finds the toolbar, drawer and drawer list that
                // recycler_Data and the toggle use. createInstance finds the grid and empty views
                // that getFolderDetails fills.
                Initial_View()
                recycler_Data()
                createInstance()
                admob_showads()
                actionUI()
                // The break-in dialog is shown once for each time the preference is set, and the
                // preference is cleared right after.
                if (Util.getPreference(applicationContext, "is_breakInAlert", false)) {
                    showPopUp()
                    Util.setPreference(applicationContext, "is_breakInAlert", false)
                }
                getFolderDetails()
                // Opens GalleryFolder and finishes this activity, so it is not left behind on the
                // back stack.
                add_img_btn.setOnClickListener {
                    val folderss = Intent(applicationContext, GalleryFolder::class.java)
                    folderss.putExtra("showads", true)
                    startActivity(folderss)
                    finish()
                }
                // Links the toolbar's drawer icon to mDrawerLayout; syncState makes the icon match
                // the drawer's current open state.
                mDrawerToggle = ActionBarDrawerToggle(
                    this,  /* host Activity */
                    mDrawerLayout,  /* DrawerLayout object */
                    toolbar,
                    R.string.drawer_open,  /* "open drawer" description for accessibility */
                    R.string.drawer_close /* "close drawer" description for accessibility */
                )

                mDrawerLayout.addDrawerListener(mDrawerToggle!!)
                mDrawerToggle!!.syncState()
            }
        }
    }

    /**
     * Loads break-in records and shows the last one's original image in a dialog, loaded through
     * Glide with no disk cache. The dialog is shown only when at least one record exists, though
     * both buttons get listeners either way. The open button starts BreakInAlert with "from" set
     * to "home" and leaves the dialog open.
     */
    fun showPopUp() {
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.break_in_popup)
        val break_in_cancel = dialog!!.findViewById<Button>(R.id.break_in_cancel)
        val break_in_opgl = dialog!!.findViewById<Button>(R.id.break_in_opgl)
        val img_thumb = dialog!!.findViewById<ImageView>(R.id.break_img)
        file_Bean = QueryDB(applicationContext).getImageDetails("Break", "Break", "1", false)
        if (file_Bean.size > 0) {
            // The last element of the list is taken as the one to show; the order itself comes
            // from QueryDB.
            val org_path = file_Bean.get(file_Bean.size - 1).org_img_file_url
            val local_Fs: File = File(org_path)
            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .centerCrop()
            Glide.with(applicationContext)
                .asBitmap()
                .load(local_Fs)
                .apply(options)
                .into(img_thumb)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.show()
        }
        break_in_cancel.setOnClickListener(View.OnClickListener { v: View? -> dialog!!.dismiss() })
        break_in_opgl.setOnClickListener(View.OnClickListener { v: View? ->
            val bil = Intent(applicationContext, BreakInAlert::class.java)
            bil.putExtra("from", "home")
            startActivity(bil)
        })
    }

    private fun actionUI() {}

    lateinit var common_alert_title: TextView
    private lateinit var common_alert_msg: TextView
    var common_alert_ok: TextView? = null
    var common_alert_cancel: TextView? = null
    /**
     * Binds the drawer, drawer list, toolbar and FAB, sets the action bar title, and stores the
     * drawer item titles. It also sets Common.isVideo. On API 23 and above it stops any
     * fingerprint authentication held in Common.com_fing, and any exception from that is swallowed
     * so setup continues.
     */
    private fun Initial_View() {
        Common.isVideo = true
        add_img_btn = findViewById(R.id.fabChat)
        mDrawerLayout = findViewById(R.id.drawerLayout)
        toolbar = findViewById(R.id.toolbar)
        mDrawerList = findViewById(R.id.left_drawer)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setHomeButtonEnabled(true)

            // for title
            supportActionBar!!.title = getString(R.string.img_vid_lock)
        }
        // Both titles start as the activity title; setTitle later replaces mTitle.
        mDrawerTitle = title
        mTitle = mDrawerTitle
        mNavigationDrawerItemTitles = resources.getStringArray(R.array.navigation_drawer_items_array)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Common.com_fing != null) {
                    Common.com_fing!!.stopFingerAuth()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the common_alert dialog from the given texts. The positive button calls
     * finishAffinity, which finishes this activity and those below it in the same task; the
     * negative button only dismisses.
     */
    fun show_exit_alert(title: String?, msg: String?, pos_btn: String?, neg_btn: String?) {

        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.common_alert)
        common_alert_title = dialog!!.findViewById(R.id.common_alert_title)
        common_alert_msg = dialog!!.findViewById(R.id.common_alert_msg)
        common_alert_ok = dialog!!.findViewById<Button>(R.id.common_alert_ok)
        common_alert_cancel = dialog!!.findViewById<Button>(R.id.common_alert_cancel)
        common_alert_title.text = title
        common_alert_msg.text = msg
        common_alert_ok!!.text = pos_btn
        common_alert_cancel!!.text = neg_btn
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        common_alert_ok!!.setOnClickListener {
            finishAffinity()
            dialog!!.dismiss()
        }
        common_alert_cancel!!.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()
    }

    /**
     * Gives the drawer toggle the first chance at the item, so a tap on the drawer icon opens or
     * closes the drawer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Keeps mTitle in step with the title shown in the support action bar.
     */
    override fun setTitle(title: CharSequence) {
        mTitle = title
        supportActionBar!!.title = mTitle
    }

    /**
     * The null check is needed because the toggle exists only when onCreate took the
     * access-granted branch.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (mDrawerToggle != null) {
            mDrawerToggle!!.syncState()
        }
    }

    /**
     * Back never leaves directly; it always asks through show_exit_alert first.
     */
    override fun onBackPressed() {
        show_exit_alert(
            getString(R.string.rewards_title),
            getString(R.string.rewards_msg),
            getString(R.string.ok_reward),
            getString(R.string.no_reward)
        )
    }

    /**
     * Encrypts each picked video into app storage on a background thread and records it in the
     * database, with a non-cancelable progress dialog shown meanwhile. onPreExecute and
     * onPostExecute run on the main thread. A failure on one file, including OutOfMemoryError, is
     * caught and printed so the remaining files are still processed.
     */
    inner class setImageFiles(
        private val image: MainFragment,
        private val file: ArrayList<String>?
    ) : AsyncTask<Void?, Void?, Void?>() {
        private var pd: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            pd = ProgressDialog.show(this@MainFragment, "", "Loading...")
            pd!!.setCanceledOnTouchOutside(false)
            pd!!.setCancelable(false)
        }

        /**
         * A null or empty list does nothing here, but onPostExecute still closes the dialog and
         * reloads the folders.
         */
        override fun doInBackground(vararg p0: Void?): Void? {
            if (file != null && file.size > 0) {
                for (path in file) {
                    try {
                        // The folder name has minute resolution, so files processed within the
                        // same minute share one folder under DATA_PATH, kept apart by the path of
                        // the folder they came from.
                        val date = SimpleDateFormat("MMM, d yyyy hh:mm aaa", Locale.US).format(Date())
                        // For the path /storage/emulated/0/Movies/clip.mp4, the parent
                        // "/storage/emulated/0/Movies" is appended after MAINFRAG_PATH and the
                        // date, giving nested directories under DATA_PATH that mkdirs creates in
                        // one call.
                        val data_main_path = File(
                            Common(applicationContext).DATA_PATH(),
                            Common(applicationContext).MAINFRAG_PATH() + date + File(path).parent
                        )
                        if (!data_main_path.exists()) {
                            data_main_path.mkdirs()
                        }
                        val org_image = File(path)
                        var is_encrypted = false
                        var extension = ""
                        var name = ""
                        // A source file that no longer exists leaves is_encrypted false, so no row
                        // is inserted for it.
                        if (org_image.exists()) {
                            // For clip.mp4, the extension becomes ".mp4" and the name becomes
                            // "clip"; the name is what gets passed to SecretFile.encrypt.
                            extension = getFileExtension(org_image)
                            name = getFileName(org_image)
                            is_encrypted =
                                SecretFile.encrypt(org_image.toString(), data_main_path.toString(), name)
                        }
                        // A row is written only after SecretFile.encrypt reports success.
                        // file_date and file_modified_date use the same minute-resolution string
                        // as the folder name.
                        if (is_encrypted) {
                            val insertBean = FileBean()
                            insertBean.file_name = name
                            insertBean.file_type = "Video"
                            insertBean.file_ext = extension
                            insertBean.file_active = "1"
                            insertBean.file_date = date
                            insertBean.file_modified_date = date
                            insertBean.org_img_file_url = path
                            insertBean.file_data = ""
                            insertBean.file_size = Common.getTotalSize(org_image.length().toDouble())
                            // getFolderName gives the directory the file came from, "Movies" in
                            // the example. app_file_url is the data folder plus the extensionless
                            // name.
                            insertBean.file_folder_name = getFolderName(org_image)
                            insertBean.app_file_url = data_main_path.toString() + File.separator + name
                            QueryDB(applicationContext).insertFile(insertBean)
                        }
                    } catch (ex: OutOfMemoryError) {
                        ex.printStackTrace()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            return null
        }

        /**
         * Closes the progress dialog first, then reloads the grid so folders created by this run
         * appear.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (pd!!.isShowing) {
                pd!!.dismiss()
            }
            getFolderDetails()
        }

    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    /**
     * Fills the six drawer entries and attaches a vertical list adapter. It is called once per
     * onCreate, and each call appends entries to leftMenuData.
     */
    private fun recycler_Data() {
        leftMenuData.add(Datatype(R.drawable.bottom_share, "Settings"))
        leftMenuData.add(Datatype(R.drawable.fake_door_nav, "Fake Door"))
        leftMenuData.add(Datatype(R.drawable.bottom_delete_icon, "Recycle Bin"))
        leftMenuData.add(Datatype(R.drawable.break_in_alart, "Break in Alert"))
        leftMenuData.add(Datatype(R.drawable.about_us, "About Us"))
        leftMenuData.add(Datatype(R.drawable.more_apps, "More Apps"))
        mDrawerList.layoutManager = LinearLayoutManager(this@MainFragment)
        mDrawerList.itemAnimator = DefaultItemAnimator()
        navigationLeftAdapter = NavigationLeftAdapter(this@MainFragment, leftMenuData)
        mDrawerList.adapter = navigationLeftAdapter
    }

    /**
     * Request code 1 reads results by index. On API 33 and above it checks five entries, and any
     * denial shows a toast and asks again through requestPermission. Request code 2296 shows a
     * storage toast when either of its first two entries is denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // grantResults is empty when the permission request is interrupted, so that case is
            // skipped here.
            1 -> if (requestCode == 1 && grantResults.size != 0) {
                val CAMERA = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val read = grantResults[1] == PackageManager.PERMISSION_GRANTED
                val write = grantResults[2] == PackageManager.PERMISSION_GRANTED
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val READ_MEDIA_IMAGES = grantResults[3] == PackageManager.PERMISSION_GRANTED
                    val READ_MEDIA_VIDEO = grantResults[4] == PackageManager.PERMISSION_GRANTED
                    if (CAMERA && read && write && READ_MEDIA_IMAGES && READ_MEDIA_VIDEO) {
                        Toast.makeText(this@MainFragment, "Permission Granted", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this@MainFragment, "Permission Denied", Toast.LENGTH_SHORT)
                            .show()
                        requestPermission()
                    }
                } else {
                    if (CAMERA && read && write) {
                        Toast.makeText(this@MainFragment, "Permission Granted", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(this@MainFragment, "Permission Denied", Toast.LENGTH_SHORT)
                            .show()
                        requestPermission()
                    }
                }
            }
            2296 -> {
                if (grantResults.size > 0) {
                    val perW: Boolean = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    val perR: Boolean = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (!(perR && perW)) {
                        Toast.makeText(
                            this,
                            "Allow permission for storage access!",
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        }
    }

    /**
     * On an OK result, each clip-data URI is resolved to a file path and the list goes to
     * setImageFiles. Any exception, such as a URI whose query has no data column, turns into a
     * generic toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val clipData = data.clipData
                    if (clipData != null) {
                        filePath = ArrayList()
                        for (i in 0 until clipData.itemCount) {
                            val uriI = clipData.getItemAt(i).uri
                            val real_path = getRealPathFromURI(applicationContext, uriI)
                            filePath!!.add(real_path)
                        }
                    }
                }
                setImageFiles(this@MainFragment, filePath).execute()
            }
            // Request 2296 handles the return from the all-files access settings screen. On API 30
            // and above it recreates the activity if access is now granted, otherwise it shows a
            // toast.
            if (requestCode == 2296) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        recreate()
                    } else {
                        Toast.makeText(
                            this,
                            "Allow permission for storage access!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, "Something went wrong", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears is_resume_needed and resumes the update flow matching IsForceUpdate. While all-files
     * access is missing, it shows the permission dialog. After getManagePermission has sent the
     * user to settings, it recreates the activity so onCreate can run the setup now that access
     * may be granted.
     */
    override fun onResume() {
        super.onResume()
        if (Common.is_resume_needed) {
            Common.is_resume_needed = false
        }
        if (IsForceUpdate) InAppUpdate.setImmediateUpdateOnResume(appUpdateManager, this)
        else InAppUpdate.setFlexibleUpdateOnResume(appUpdateManager, this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                checkManagePermission()
            }
        }

        if (Common.isPermissionIntent) {
            Common.isPermissionIntent = false
            recreate()
        }
    }

    /**
     * Clears the same flag that onResume clears, so a value set before opening the store page does
     * not outlive this pause.
     */
    override fun onPause() {
        super.onPause()
        if (Common.is_resume_needed) {
            Common.is_resume_needed = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * On API 33 and above, asks for storage, camera and media permissions under request code 1;
     * below API 33, nothing is requested.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
                    ), 1
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }
    }

    /**
     * Returns true only when camera, read storage and write storage are all granted, and on API 33
     * and above also media images and media video. This is the same set that requestPermission
     * asks for.
     */
    fun checkPermission(): Boolean {
        val CAMERAF = ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.CAMERA
        )
        val READF =
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        val write =
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val READIMAGES =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
            val READVIDEO =
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            (CAMERAF == PackageManager.PERMISSION_GRANTED && READF == PackageManager.PERMISSION_GRANTED && READIMAGES == PackageManager.PERMISSION_GRANTED && READVIDEO == PackageManager.PERMISSION_GRANTED
                    && write == PackageManager.PERMISSION_GRANTED)
        } else {
            (CAMERAF == PackageManager.PERMISSION_GRANTED && READF == PackageManager.PERMISSION_GRANTED
                    && write == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Sets up a two-column grid with zero spacing and edge spacing turned on. The span count of 2
     * matches both the GridLayoutManager and MyViewHolder's half-screen cell width.
     * setHasFixedSize tells the RecyclerView that its own size does not depend on item changes.
     */
    private fun createInstance() {
        folderBean = ArrayList<FolderBean>()
        empty_img_iv = findViewById(R.id.img_empty_iv)
        empty_view_rl = findViewById(R.id.image_empty_rl)
        folder_gv = findViewById(R.id.image_folder_recycler_view)
        img_empty_getstarted = findViewById(R.id.img_empty_getstarted)
        folder_gv.setHasFixedSize(true)
        val gridLayoutManager = GridLayoutManager(applicationContext, 2)
        val spanCount = 2
        val spacing = 0
        val includeEdge = true
        folder_gv.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))
        folder_gv.layoutManager = gridLayoutManager
    }

    private fun admob_showads() {}

    /**
     * Drawer list with a header row at position 0, followed by one row per Datatype. Row n above 0
     * shows leftMenuData[n-1], so getItemCount is the list size plus one.
     */
    private inner class NavigationLeftAdapter(context: Context, arrayList: ArrayList<Datatype>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val mContext: Context
        private var leftMenuData = ArrayList<Datatype>()
        /**
         * Any view type other than the two returned by getItemViewType throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> {
                    val v =
                        LayoutInflater.from(mContext).inflate(R.layout.nav_header, parent, false)
                    HeaderViewHolder(v)
                }

                TYPE_ITEM -> {
                    val V = LayoutInflater.from(mContext)
                        .inflate(R.layout.list_view_item_row, parent, false)
                    viewHolder(V)
                }

                else -> throw RuntimeException("No match for $viewType.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                // set header values
            } else if (holder is viewHolder) {
                val currentItem =
                    leftMenuData[position - 1] // Subtract 1 for position because that header may be at 0 position

                // set items values
                holder.nav_Item_Icon.setImageResource(currentItem.imageId)
                holder.nav_Item_Name.text = currentItem.txt

                // The click branch depends on adapter position: 1 Settings, 2 Fake Door, 3 Recycle
                // Bin, 4 Break in Alert, 5 About Us, 6 More Apps, which matches the order in
                // recycler_Data.
                holder.groupLayout.setOnClickListener { v: View? ->
                    when (position) {
                        1 -> {
                            val settings = Intent(applicationContext, Settings::class.java)
                            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(settings)
                        }

                        2 -> {
                            val fake = Intent(applicationContext, FakeScreenSettings::class.java)
                            fake.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(fake)
                        }

                        3 -> {
                            val trash = Intent(applicationContext, RecyclerBin_Activity::class.java)
                            trash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(trash)
                        }

                        4 -> {
                            val bil = Intent(applicationContext, BreakInAlert::class.java)
                            bil.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(bil)
                        }

                        5 -> {
                            val au = Intent(applicationContext, About_us::class.java)
                            au.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(au)
                        }

                        6 -> {
                            // Set before leaving for the store page; onResume and onPause clear it
                            // again.
                            Common.is_resume_needed = true
                            val uri = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                            val uri_link = Intent(Intent.ACTION_VIEW, uri)
                            // If no installed app can handle the view intent, a toast is shown
                            // instead of letting the exception escape.
                            try {
                                startActivity(uri_link)
                            } catch (anfe: ActivityNotFoundException) {
                                Toast.makeText(
                                    applicationContext,
                                    " unable to find market app",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return leftMenuData.size + 1 // add extra 1 for the Header
        }

        override fun getItemViewType(position: Int): Int {
            return if (isPositionHeader(position)) {
                TYPE_HEADER
            } else TYPE_ITEM
        }

        /**
         * Only position 0 is the header, so every other position gets TYPE_ITEM.
         */
        private fun isPositionHeader(position: Int): Boolean {
            return position == 0 // first item will be header
        }

        // header's view holder
        private inner class HeaderViewHolder internal constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView)

        // item's view holder (Normal Rows)
        private inner class viewHolder internal constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            lateinit var nav_Item_Name: TextView
            lateinit var nav_Item_Icon: ImageView
            lateinit var groupLayout: LinearLayout

            init {
                nav_Item_Name = itemView.findViewById(R.id.textViewName)
                nav_Item_Icon = itemView.findViewById(R.id.imageViewIcon)
                groupLayout = itemView.findViewById(R.id.linear_top)
            }
        }

        init {
            leftMenuData = arrayList
            mContext = context
        }
    }

    fun checkManagePermission() {
        // The dialog cannot be cancelled. Turning the switch opens the system settings, and Back
        // closes the activity. A resume while it shows does not stack another.
        if (::dialogThumb.isInitialized && dialogThumb.isShowing) return
        dialogThumb = Dialog(this)
        dialogThumb.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogThumb.setContentView(R.layout.permission_alert)
        dialogThumb.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogThumb.setCancelable(false)
        val permis_alert_on = dialogThumb.findViewById<Switch>(R.id.permis_alert_on)
        // Any change of the switch, on or off, opens the settings screen and closes the dialog.
        permis_alert_on.setOnCheckedChangeListener { buttonView, isChecked ->
            getManagePermission()
            dialogThumb.dismiss()
        }
        // Returning true for every key consumes all key events while the dialog is shown.
        dialogThumb.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogThumb.dismiss()
                finish()
            }
            true
        }
        dialogThumb.show()
    }

    /**
     * Checked with isInitialized before each use in checkManagePermission, since no dialog exists
     * until the first call.
     */
    private lateinit var dialogThumb: Dialog
    /**
     * Sets isPermissionIntent so the next onResume recreates the activity, then opens this
     * package's all-files access settings page.
     */
    fun getManagePermission() {
        Common.isPermissionIntent = true
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        val uri = Uri.fromParts("package", this@MainFragment.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * One card per folder, labelled with the folder name and count. The thumbnail is decoded from
     * the folder's video during bind.
     */
    inner class ListAdapter(private val context: Context, private val folderBean: ArrayList<FolderBean>) :
        RecyclerView.Adapter<ListAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val convertView =
                LayoutInflater.from(parent.context).inflate(R.layout.image_folder_adapter, parent, false)
            return MyViewHolder(convertView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The first character is uppercased and the count is appended; for example, "movies"
            // with count 3 is shown as "Movies (3)".
            val view_folder_name = folderBean[position].folderName
            holder.folder_name_tv.setText(
                view_folder_name.substring(0, 1).uppercase(Locale.getDefault()) + view_folder_name.substring(
                    1
                ) + " (" + folderBean[position].folderCount + ")"
            )
            var thumb: ByteArray? = null
            try {
                // Takes the frame near 2 seconds. Any failure leaves thumb null, and Glide then
                // shows the defaulty_video drawable set through error.
                thumb = createThumbnailAtTime(folderBean[position].folderFileUrl, 2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transforms(CenterCrop(), RoundedCorners(16))
                .centerCrop()
            Glide.with(context)
                .asBitmap()
                .load(thumb)
                .apply(options)
                .error(R.drawable.defaulty_video)
                .into(holder.folder_imageView)

            // Passes the folder name both as the "FolderName" extra and through Common.folderName.
            // Each opening raises the "full_ads_count" preference by one, and this activity is
            // then finished.
            holder.folder_imageView.setOnClickListener {
                val i = Intent(applicationContext, ThumbnailVideoView::class.java)
                i.putExtra("FolderName", folderBean[position].folderName)
                Common.folderName = folderBean[position].folderName
                startActivity(i)
                Util.setPreference(applicationContext, "full_ads_count", Util.getPreference(applicationContext, "full_ads_count",0)+1)
                finish()
            }
        }

        override fun getItemCount(): Int {
            return folderBean.size
        }

        /**
         * Sizes each cell from the screen size: width divided by 2 and height divided by 3. A 1080
         * by 2340 display gives 540 by 780 cells, two per row.
         */
        inner class MyViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
            var folder_imageView: ImageView
            var folder_name_tv: TextView

            init {
                folder_imageView = convertView.findViewById(R.id.img_folder)
                folder_name_tv = convertView.findViewById(R.id.imgage_folder_name)
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                val scaled_width = metrics.widthPixels
                val scaled_height = metrics.heightPixels
                convertView.layoutParams.width = scaled_width / 2
                convertView.layoutParams.height = scaled_height / 3
            }
        }
    }

    /**
     * Queries the content resolver for the MediaStore DATA column of the URI and returns the first
     * row's value; the cursor is closed in finally.
     */
    private fun getRealPathFromURI(context: Context, contentUri: Uri): String {
        lateinit var cursor: Cursor
        return try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)!!
            val idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(idx)
        } finally {
            cursor.close()
        }
    }

    /**
     * Returns the text from the last dot onward, dot included; "a.tar.gz" gives ".gz". Without a
     * dot, substring(-1) throws and the result is "".
     */
    private fun getFileExtension(file: File): String {
        var ext: String? = ""
        val name = file.name
        try {
            ext = name.substring(name.lastIndexOf("."))
        } catch (e: Exception) {
            ext = ""
        }
        return ext!!
    }

    /**
     * file.name contains no "/", so the first step keeps the whole name, and the second cuts at
     * the last dot; "a.tar.gz" gives "a.tar". Without a dot, the cut throws and the result is "".
     */
    private fun getFileName(file: File): String {
        var fileName: String? = ""
        val name = file.name
        try {
            fileName = name.substring(name.lastIndexOf("/") + 1)
            fileName = fileName.substring(0, fileName.lastIndexOf("."))
        } catch (e: Exception) {
            fileName = ""
        }
        return fileName!!
    }

    /**
     * Takes the last directory of the full path; "/storage/emulated/0/Movies/clip.mp4" gives
     * "Movies". A path with no "/" throws in the first substring and the result is "".
     */
    private fun getFolderName(file: File): String {
        var folderName: String? = ""
        val name = file.toString()
        try {
            folderName = name.substring(0, name.lastIndexOf("/"))
            folderName = folderName.substring(folderName.lastIndexOf("/") + 1)
        } catch (e: Exception) {
            folderName = ""
        }
        return folderName!!
    }

    // Seconds for thumb reel
    private fun createThumbnailAtTime(filePath: String?, timeInSeconds: Int): ByteArray? {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filePath)
        val bitmap = retriever.getFrameAtTime(
            (timeInSeconds * 1000000).toLong(),
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
        )
        retriever.release()
        try {
            val stream = ByteArrayOutputStream()
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                return stream.toByteArray()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Creates a fresh update manager and starts either the immediate or the flexible flow,
     * depending on IsForceUpdate; onCreate calls this before setting the layout.
     */
    private fun checkForForceUpdates() {
        if (IsForceUpdate) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            InAppUpdate.setImmediateUpdate(appUpdateManager, this)
        } else {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            InAppUpdate.setFlexibleUpdate(appUpdateManager, this)
        }
    }

    /**
     * View types used by NavigationLeftAdapter: TYPE_HEADER for position 0 and TYPE_ITEM for every
     * other row.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }
}
