/*
 * Shows the recorded break-in photos in a grid and links to the break-in settings screen.
 * createInstance reads the "Break" image records through QueryDB, copies each record's file name
 * and original path into an ImageBean, reverses that list and passes it to BreakInAlertListView.
 * The back image and system back both return to MainFragment, while the settings image opens
 * Breakin_settings on top. A pause with the screen off closes the whole task.
 */
package com.jalveria.VideoLock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.bean.ImageBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
import java.util.Collections

class BreakInAlert : AppCompatActivity() {
    private var listView: BreakInAlertListView? = null
    private lateinit var break_listview: GridView
    private var break_Image_back: ImageView? = null
    private var break_Image_settings: ImageView? = null
    private var imgBean: ArrayList<ImageBean>? = null
    private var file_Bean: ArrayList<FileBean>? = null
    private var from: String? = ""
    lateinit var temp_file_bean: ArrayList<ImageBean>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this)
        setContentView(R.layout.break_in_alert)
        // Without a "from" extra the value defaults to "settings" instead of staying empty.
        from = if (getIntent().getStringExtra("from") != null) {
            intent.extras!!.getString("from")
        } else {
            "settings"
        }

        createInstance()
        actionUI()
    }

    private fun createInstance() {

        break_listview = findViewById(R.id.break_listview)
        break_Image_back = findViewById(R.id.break_Image_back)
        break_Image_settings = findViewById(R.id.break_Image_settings)
        val qy = QueryDB(applicationContext)

        file_Bean = qy.getImageDetails("Break", "Break", "1", false)

        temp_file_bean = ArrayList()

        // Each record becomes one ImageBean, whose imgID is the record's file name and not a
        // numeric id.
        for (i in file_Bean!!.indices) {
            val imgBean = ImageBean()
            imgBean.imgID = file_Bean!![i].file_name
            imgBean.orginal_src_path = file_Bean!![i].org_img_file_url
            temp_file_bean.add(imgBean)
        }

        // With no records the adapter is never set, so the grid stays empty.
        if (temp_file_bean.size > 0) {
            // Newest break-in photos first
            Collections.reverse(temp_file_bean);
            listView = BreakInAlertListView(this@BreakInAlert, temp_file_bean)
            break_listview.adapter = listView
            listView!!.notifyDataSetChanged()
        }
    }

    private fun actionUI() {
        break_Image_back!!.setOnClickListener {
            startActivity(
                Intent(this@BreakInAlert, MainFragment::class.java)
            )
            finish()
        }
        // Settings opens without finishing this activity, so going back from there returns to this
        // grid.
        break_Image_settings!!.setOnClickListener {
            startActivity(
                Intent(this@BreakInAlert,Breakin_settings::class.java)
            )
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Close the whole app when the screen turns off
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = powerManager.isScreenOn
        if (!isScreenOn) {
            finishAffinity()
        } else {
            // isActive lives in the companion object, so one flag is shared by every instance and
            // can be read from other classes as BreakInAlert.isActive.
            isActive = true
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this activity first, and then MainFragment is started in
        // its place.
        super.onBackPressed()
        startActivity(Intent(this@BreakInAlert, MainFragment::class.java))
        finish()
    }

    companion object {
        var isActive = false
    }
}
