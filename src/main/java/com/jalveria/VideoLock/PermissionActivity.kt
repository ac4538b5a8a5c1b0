/*
 * Gates entry to RevoceryEmail on storage access. One button checks the kind of access that the
 * device's API level uses, then either moves on or asks for it. Below API 30, it checks and
 * requests WRITE_EXTERNAL_STORAGE at runtime and handles the answer in onRequestPermissionsResult.
 * From API 30 on, it shows a dialog that sends the user to the all-files access settings page.
 * Before that it sets Common.isPermissionIntent, so onResume recreates the activity on return.
 * Each path that succeeds starts RevoceryEmail with is_from_settings set to false and finishes
 * this activity.
 */
package com.jalveria.VideoLock

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalveria.VideoLock.support.Common

class PermissionActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        const val RequestPermission_CODE = 1
    }
    /**
     * A new dialog is built on each checkManagePermission call, so this refers only to the latest
     * one.
     */
    private lateinit var dialogThumb: Dialog
    private var getPermissionBtn: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        initial_View()
        actionUI()
    }

    private fun initial_View() {
        getPermissionBtn = findViewById(R.id.getPermission_Btn)

    }

    private fun actionUI() {
        getPermissionBtn!!.setOnClickListener {
            // Below API 30, the runtime WRITE_EXTERNAL_STORAGE grant decides whether the user
            // moves on. On success, finish() keeps Back from returning here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (checkPermission()) {
                    val intent = Intent(this, RevoceryEmail::class.java)
                    // With false, RevoceryEmail goes on to MainFragment instead of Settings after
                    // a save or Back.
                    intent.putExtra("is_from_settings", false)
                    startActivity(intent)
                    finish()
                } else {
                    requestPermission()
                }
            } else {
                // From API 30 on, all-files access is checked instead of the runtime permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager()) {
                        checkManagePermission()
                    }else{
                        val intent = Intent(this, RevoceryEmail::class.java)
                        intent.putExtra("is_from_settings", false)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Flipping the switch either way opens the settings screen and
     * dismisses the dialog. Back dismisses it and finishes the activity, and the key listener
     * returns true, so every key is consumed.
     */
    fun checkManagePermission() {
        dialogThumb = Dialog(this@PermissionActivity)
        dialogThumb.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogThumb.setContentView(R.layout.permission_alert)
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialogThumb.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialogThumb.setCancelable(false)
        val dialog_switch = dialogThumb.findViewById<Switch>(R.id.permis_alert_on)
        dialog_switch.setOnCheckedChangeListener { buttonView, isChecked ->
            getManagePermission()
            dialogThumb.dismiss()
        }
        dialogThumb.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialogThumb.dismiss()
                finish()
            }
            true
        }
        dialogThumb.show()
    }
    fun getManagePermission() {
        // Set before leaving for the settings page, so onResume can tell that the user is
        // returning from it.
        Common.isPermissionIntent = true
        val intent = Intent()
        intent.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        // A package: URI points the settings screen at this app's own entry.
        val uri = Uri.fromParts("package", this@PermissionActivity.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    fun checkPermission(): Boolean {
        val result: Int =
            ContextCompat.checkSelfPermission(
                applicationContext,
                WRITE_EXTERNAL_STORAGE
            )
        // The check runs against the application context. Any result other than PERMISSION_GRANTED
        // counts as false.
        return result == PackageManager.PERMISSION_GRANTED
    }
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(WRITE_EXTERNAL_STORAGE),
            RequestPermission_CODE
        )
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before recreate(). Otherwise the new instance's onResume would see
        // it still set and recreate again, in a loop.
        if (Common.isPermissionIntent) {
            Common.isPermissionIntent = false
            // recreate() runs onCreate again, so the button reads the current all-files access
            // state on its next tap.
            recreate() // Update UI
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            // An empty grantResults, which comes back when the request is interrupted, is ignored,
            // and nothing happens.
            RequestPermission_CODE -> if (grantResults.size > 0) {
                // Only index 0 is read, because exactly one permission was requested.
                val writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (writeStorage) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT)
                        .show()
                    val intent = Intent(this, RevoceryEmail::class.java)
                    intent.putExtra("is_from_settings", false)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT)
                        .show()
                    // A denial asks again right away, unless the user chose not to be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) requestPermission()
                }

            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
