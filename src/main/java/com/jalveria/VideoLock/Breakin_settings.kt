/*
 * Manages the break-in alert settings screen and keeps its state in two preferences through Util:
 * the boolean "is_breakin" and the attempt count "breakin_count", which defaults to 3. onCreate
 * builds the views, sets the switch and the count label from those preferences, and then attaches
 * the listeners. Turning the alert on needs the camera permission. When that permission is
 * missing, the preference write waits for onRequestPermissionsResult. The count picker and the
 * clear-images alert share one dialog field. Clearing deletes the image files before their
 * database rows and then opens BreakInAlert.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Util

import java.io.File
import java.util.ArrayList

class Breakin_settings : AppCompatActivity() {
    /**
     * Holds whichever dialog opened last, either the count picker or the clear alert, and both
     * dismiss through this field.
     */
    private var dialog: Dialog? = null
    var break_in_RG: RadioGroup? = null
    var break_in_RB: RadioButton? = null
    var common_alert_title: TextView? = null
    var common_alert_msg: TextView? = null
    var common_alert_ok: TextView? = null
    var common_alert_cancel: TextView? = null
    var count_tv: TextView? = null
    private var toolbar: Toolbar? = null
    private var breakin_settings_count: LinearLayout? = null
    private var breakin_alert_ly: LinearLayout? = null
    private var breakin_alert: Switch? = null
    private var breakin_clr_img: LinearLayout? = null
    /**
     * Set just before the camera permission request and reset to false by onResume.
     */
    private var isCamera = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this)
        setContentView(R.layout.break_in_settings)
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        toolbar = findViewById(R.id.toolbar_break_in)
        breakin_settings_count = findViewById(R.id.breakin_settings_count)
        breakin_alert = findViewById(R.id.breakin_alert)
        breakin_alert_ly = findViewById(R.id.breakin_alert_ly)
        breakin_clr_img = findViewById(R.id.breakin_del_img_ly)
        count_tv = findViewById(R.id.break_count_times)
        if (Util.getPreference(applicationContext, "is_breakin", false)) {
            breakin_alert!!.isChecked = true
        } else {
            breakin_alert!!.isChecked = false
        }
        // Runs here so the label shows the stored count on first draw, before any dialog has
        // changed it.
        update_text()
    }

    private fun actionUI() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setTitle(R.string.break_in_settings)
        }
        toolbar!!.setNavigationOnClickListener {
            // Both exits, toolbar Up and back, clear BreakInAlert.isActive before finishing, so they
            // leave the same state.
            BreakInAlert.isActive = false
            finish()
        }
        breakin_settings_count!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                show_breakin_time()
            }
        })
        breakin_alert_ly!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The stored preference, not the switch's current state, decides which way the
                // toggle goes, so each branch writes both. Turning the alert off also puts the
                // count back to 3.
                if (Util.getPreference(applicationContext, "is_breakin", false)) {
                    breakin_alert!!.isChecked = false
                    Util.setPreference(applicationContext, "is_breakin", false)
                    Util.setPreference(applicationContext, "breakin_count", 3)
                } else {
                    breakin_alert!!.isChecked = true
                    // The count picker opens as the alert is turned on, but the granted branch
                    // below still writes 3. A later pick in the dialog replaces that value,
                    // because the dialog's listener writes on each change.
                    show_breakin_time()
                    if (checkPermission()) {
                        Util.setPreference(applicationContext, "is_breakin", true)
                        Util.setPreference(applicationContext, "breakin_count", 3)
                    } else {
                        isCamera = true
                        requestPermission()
                    }
                }
            }
        })
        breakin_clr_img!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Code 1 selects the image-clearing action in show_alert.
                show_alert(
                    getString(R.string.alert), getString(R.string.clear_all_img),
                    getString(R.string.delete), getString(R.string.cancel), 1
                )
            }
        })
    }

    public override fun onResume() {
        super.onResume()
        if (isCamera) {
            isCamera = false
        }
    }


    public override fun onPause() {
        super.onPause()
        // When the screen is off, finishAffinity closes this activity and the activities below it
        // in the task that share its affinity.
        val pm: PowerManager = this.getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn: Boolean = pm.isScreenOn
        if (!isScreenOn) {
            finishAffinity()
        }
    }

    override fun onBackPressed() {
        try {
            // Matches the toolbar Up handler, so both exits leave BreakInAlert.isActive false.
            BreakInAlert.isActive = false
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun show_breakin_time() {
        // An unset preference reads as 3, the same value the toggle writes.
        val select_count: Int = Util.getPreference(applicationContext, "breakin_count", 3)
        dialog = Dialog(this@Breakin_settings)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.breakin_dialog)
        break_in_RG = dialog!!.findViewById<RadioGroup>(R.id.break_in_radioGroup)
        // The group's children are taken as ordered by count, so a count of n checks child n-1.
        // For example, a stored 2 checks the second button. A count of 0 or less checks nothing,
        // and the count must not exceed the number of children.
        if (select_count > 0) {
            val lastChild: View = break_in_RG!!.getChildAt(select_count - 1)
            val lastIndex: Int = break_in_RG!!.indexOfChild(lastChild)
            val rb: RadioButton = dialog!!.findViewById(break_in_RG!!.getChildAt(lastIndex).id)
            break_in_RB = rb
            rb.isChecked = true
        }
        // The listener is attached after the preselection above, so checking the stored button
        // neither writes the preference nor dismisses the dialog.
        break_in_RG!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // An id other than these three leaves the preference unchanged, but the dialog
                // still closes and the label refreshes.
                if (checkedId == R.id.break_in_radio_b1) {
                    Util.setPreference(applicationContext, "breakin_count", 1)
                } else if (checkedId == R.id.break_in_radio_b2) {
                    Util.setPreference(applicationContext, "breakin_count", 2)
                } else if (checkedId == R.id.break_in_radio_b3) {
                    Util.setPreference(applicationContext, "breakin_count", 3)
                }
                dialog!!.dismiss()
                update_text()
            }
        })
        dialog!!.show()
    }

    fun update_text() {
        // runOnUiThread runs the block at once on the main thread and posts it otherwise, so this
        // is callable from any thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                val select_count: Int = Util.getPreference(applicationContext, "breakin_count", 3)
                // For example, a stored 3 shows "3 Times", while 1 and anything lower show "1
                // Time".
                if (select_count > 1) {
                    count_tv!!.setText("$select_count Times")
                } else {
                    count_tv!!.setText("1 Time")
                }
            }
        })
    }


    private fun checkPermission(): Boolean {
        val result: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        // Only the camera permission is checked, since it is the only one this screen requests.
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * The negative button has no listener, so Cancel only closes the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE ->
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Mirrors the granted branch of the toggle: the switch goes on and the count
                    // is reset to 3.
                    breakin_alert!!.isChecked = true
                    Util.setPreference(applicationContext, "is_breakin", true)
                    Util.setPreference(applicationContext, "breakin_count", 3)
                    Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    breakin_alert!!.isChecked = false
                    Toast.makeText(applicationContext, "Permission Denied", Toast.LENGTH_SHORT)
                        .show()
                    // Re-checks the permission before prompting. Choosing OK requests it again,
                    // which calls back into this method with the new result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            showMessageOKCancel(
                                "You need to allow access permissions", DialogInterface.OnClickListener
                                { dialog, which ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermission()
                                    }
                                })
                        }
                    }
                }
            else -> {}
        }
    }

    /**
     * Builds a custom alert from the common_alert layout with the given texts. The code picks the
     * OK action, and only 1 (clear break-in images) has one, so any other code leaves OK without
     * effect while Cancel still dismisses.
     */
    fun show_alert(title: String, msg: String, pos_btn: String, neg_btn: String, code: Int) {
        dialog = Dialog(this@Breakin_settings)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.common_alert)
        common_alert_title = dialog!!.findViewById<TextView>(R.id.common_alert_title)
        common_alert_msg = dialog!!.findViewById<TextView>(R.id.common_alert_msg)
        common_alert_ok = dialog!!.findViewById<Button>(R.id.common_alert_ok)
        common_alert_cancel = dialog!!.findViewById<Button>(R.id.common_alert_cancel)
        common_alert_title!!.setText(title)
        common_alert_msg!!.setText(msg)
        common_alert_ok!!.setText(pos_btn)
        common_alert_cancel!!.setText(neg_btn)
        // The transparent window background lets the layout's own drawing define the dialog's
        // visible shape.
        dialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        common_alert_ok!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (code == 1) {
                    try {
                        // The records are fetched first so their file paths are still known; the
                        // rows are removed only after the loop below.
                        val filelist: ArrayList<FileBean> =
                            QueryDB(applicationContext).getImageDetails("Break", "Break", "1", false)
                        for (i in 0 until filelist.size) {
                            val fdelete: File = File(filelist.get(i).org_img_file_url)
                            // Files already missing are skipped, and the result of delete is not
                            // checked.
                            if (fdelete.exists()) {
                                fdelete.delete()
                            }
                        }
                        QueryDB(applicationContext).delete_all_breakin("Break", "Break")
                        // BreakInAlert is started before this activity finishes, so the user lands
                        // there after clearing.
                        startActivity(Intent(this@Breakin_settings, BreakInAlert::class.java))
                        finish()
                    } catch (e: Exception) {
                        // Any exception is only logged, which leaves the dialog open and keeps
                        // whatever was deleted before the failure deleted.
                        e.printStackTrace()
                    }
                }
            }
        })
        common_alert_cancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog!!.dismiss()
            }
        })
        dialog!!.show()
    }

    companion object {
        /**
         * Code used in requesting runtime permission
         */
        private const val PERMISSION_REQUEST_CODE = 200
    }
}
