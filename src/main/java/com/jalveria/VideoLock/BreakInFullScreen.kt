/*
 * Shows one break-in image full screen and lets the user delete it. onCreate reads the image path
 * from the img_app_path extra. createInstance then binds the views and loads the file with Glide,
 * and actionUI wires the toolbar back icon, so the path must be set before createInstance runs.
 * Deleting goes through show_alert, which on confirmation removes the QueryDB record and the file.
 * Leaving by the back icon, system back or a successful delete starts BreakInAlert and finishes
 * this activity, and turning the screen off closes the task's activities.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.File

class BreakInFullScreen : AppCompatActivity(), View.OnClickListener {

    private var btnClose: ImageView? = null

    private lateinit var imgDisplay: ImageView
    private lateinit var bottom_b1: ImageButton
    private lateinit var bottom_b2: ImageButton
    private lateinit var bottom_b3: ImageButton
    private lateinit var title: TextView
    private lateinit var img_app_path: String
    private var dialog: Dialog? = null
    private lateinit var common_alert_title: TextView
    private lateinit var common_alert_msg: TextView
    private var common_alert_ok: TextView? = null
    private var common_alert_cancel: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this)
        setContentView(R.layout.break_in_fullscreen)
        // BreakInAlertListView writes this extra when a thumbnail is tapped.
        if (this.intent.getStringExtra("img_app_path") != null) {
            img_app_path = intent.extras!!.getString("img_app_path")!!
        }
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        imgDisplay = findViewById(R.id.imgDisplay)
        bottom_b1 = findViewById(R.id.bottom_bar_1)
        bottom_b2 = findViewById(R.id.bottom_bar_2)
        bottom_b3 = findViewById(R.id.bottom_bar_3)
        btnClose = findViewById(R.id.image_back)
        title = findViewById(R.id.toolbar_title)


        // Only the first bottom button is used, shown as delete; the other two are hidden.
        bottom_b1.setImageResource(R.drawable.bottom_delete_icon)
        bottom_b2.visibility = View.GONE
        bottom_b3.visibility = View.GONE
        title.text = "Break in alert"
        val imageFile = File(img_app_path)

        // There is no centerCrop here, unlike the list thumbnails, so the ImageView's own scale
        // settings decide how the full image fits. The disk cache is skipped as in the list.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()

        Glide.with(applicationContext)
                .load(imageFile)
                .apply(options)
                .into(imgDisplay)

    }

    private fun actionUI() {
        btnClose!!.setOnClickListener {
            startActivity(Intent(this@BreakInFullScreen, BreakInAlert::class.java))
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * If the pause came from the screen turning off, finishAffinity closes this activity and those
     * below it in the task that share its affinity. The user must then reopen them once the screen
     * is back on.
     */
    override fun onPause() {
        super.onPause()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        val isScreenOn = pm.isScreenOn

        if (!isScreenOn) {
            finishAffinity()

        }
    }

    /**
     * super.onBackPressed already finishes this activity; the explicit start puts the BreakInAlert
     * list in its place.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@BreakInFullScreen, BreakInAlert::class.java))
        finish()
    }

    override fun onClick(view: View) {


        when (view.id) {

            // Code 1 tells the OK handler in show_alert to run the delete.
            R.id.bottom_bar_1 -> show_alert(getString(R.string.delete), getString(R.string.do_u_want_to_delete), getString(R.string.delete), getString(R.string.cancel), 1)
        }
    }

    /**
     * Builds a fresh Dialog on each call and stores it in dialog so the cancel handler can dismiss
     * it. The code argument selects the OK action, and only code 1 has one; any other code leaves
     * OK doing nothing.
     */
    fun show_alert(title: String, msg: String, pos_btn: String, neg_btn: String, code: Int) {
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

        // The transparent window background means only the common_alert layout's own drawing is
        // visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        common_alert_ok!!.setOnClickListener {
            // The database row is removed first, then the file. If either step throws, the
            // exception is printed and the activity stays on this screen with the dialog still
            // open.
            if (code == 1) {
                try {
                    val db = QueryDB(applicationContext)
                    db.deleteImage(img_app_path)
                    File(img_app_path).delete()
                    startActivity(Intent(this@BreakInFullScreen, BreakInAlert::class.java))
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
        }
        common_alert_cancel!!.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()

    }

}
