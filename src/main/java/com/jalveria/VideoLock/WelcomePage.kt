/*
 * First screen of the app: it uses the saved user email and pattern-lock flag to decide whether to
 * show the welcome button or go straight to a lock screen. onCreate opens SecretDB, runs
 * checkUser, and then wires the button, which opens CheckPassword with "from" set to "welcome".
 * When an email is stored, checkUser starts PatternLockActivity or Lockscreen and finishes this
 * screen. The permission helpers request CAMERA and WRITE_EXTERNAL_STORAGE. When both are granted,
 * the result handler runs checkUser again.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jalveria.VideoLock.db.SecretDB
import com.jalveria.VideoLock.db.TableDB
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
import com.jalveria.VideoLock.support.Util

class WelcomePage : AppCompatActivity() {

    private var startApp: Button? = null

    private var userEmail: String? = ""
    var sec_DB: SecretDB? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome_file)
        sec_DB = SecretDB(this, TableDB.DB_NAME, null, TableDB.DB_VERSION)
        // When no email is stored, checkUser already calls createInstance and setAction itself.
        // The calls after it find the same button again and replace its listener.
        checkUser()
        createInstance()
        setAction()
    }

    private fun createInstance() {
        startApp = findViewById(R.id.welcome_start_to_use)
    }

    private fun setAction() {
        startApp!!.setOnClickListener {
            val i = Intent(this, CheckPassword::class.java)
            i.putExtra("from" , "welcome")
            startActivity(i)
            finish()
        }
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this@WelcomePage,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestPermissionCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults
        )
        if (requestCode == RequestPermissionCode && grantResults.size > 0) {
            // Indexes 0 and 1 follow the order of the array in requestPermission: camera first,
            // then storage.
            val CameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
            val StoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
            if (CameraPermission && StoragePermission) {
                Toast.makeText(this@WelcomePage, "Permission Granted", Toast.LENGTH_SHORT).show()
                checkUser()
            } else {
                Toast.makeText(this@WelcomePage, "Permission Denied", Toast.LENGTH_SHORT).show()
                // A denial asks for both permissions again right away.
                requestPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(applicationContext,
            Manifest.permission.CAMERA
        )
        val result1 = ContextCompat.checkSelfPermission(applicationContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // True only when both permissions are granted.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
    }

    private fun checkUser() {
        userEmail = Util.getPreference(applicationContext, "user_email", "")


        // A null or empty email counts as no registered user, so the welcome button stays on
        // screen.
        if (userEmail == null || userEmail.equals("", ignoreCase = true)) {
            createInstance()
            setAction()
        } else {
            // The pattern-lock flag defaults to false, which leads to Lockscreen.
            if (Util.getPreference(applicationContext, "is_patternLock", false)) {
                startActivity(Intent(this@WelcomePage, PatternLockActivity::class.java))
                finish()
            } else {
                startActivity(Intent(this@WelcomePage, Lockscreen::class.java))
                finish()
            }
        }
    }

    companion object {

        const val RequestPermissionCode = 1
    }
}
