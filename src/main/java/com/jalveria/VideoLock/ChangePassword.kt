/*
 * Shows a change-password screen with two routes, pattern and PIN, and each route sets the
 * "from_change_pswd" preference to true before starting its screen. The pattern route finishes
 * this activity, while the PIN route keeps it on the stack and adds "from" = "settings" to its
 * intent. Toolbar Up and back both start Settings and then finish. onPause closes the whole
 * affinity when the screen is off.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.pattern_lock.SetPatternActivity
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Util

class ChangePassword : AppCompatActivity() {
    private var changePswd_pattern_lock: LinearLayout? = null
    private var changePswd_pin: LinearLayout? = null
    /**
     * onPause sets this to true whenever the screen is still on, and nothing in this class resets
     * it to false.
     */
    var isActive = false
    private var toolbar: Toolbar? = null

    /**
     * Activity life cycle methods are overridden from here
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this)
        setContentView(R.layout.change_password)
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        toolbar = findViewById(R.id.toolbar)
        changePswd_pattern_lock = findViewById(R.id.changePswd_pattern_lock)
        changePswd_pin = findViewById(R.id.changePswd_pin)
    }

    private fun actionUI() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle("Change Password")
        }
        // Starts Settings explicitly rather than relying on the back stack, and back does the
        // same.
        toolbar!!.setNavigationOnClickListener { v ->
            startActivity(
                Intent(
                    applicationContext,
                    Settings::class.java
                )
            )
            finish()
        }
        // Only this row finishes the activity, so leaving the pattern screen does not return here.
        changePswd_pattern_lock!!.setOnClickListener { view ->
            Util.setPreference(applicationContext, "from_change_pswd", true)
            val setIntent: Intent = Intent(this, SetPatternActivity::class.java)
            startActivity(setIntent)
            finish()
        }
        // Unlike the pattern row, this route does not call finish, so this screen stays below
        // CheckPassword.
        changePswd_pin!!.setOnClickListener { view ->
            Util.setPreference(applicationContext, "from_change_pswd", true)
            val intent: Intent = Intent(this@ChangePassword, CheckPassword::class.java)
            intent.putExtra("from", "settings")
            startActivity(intent)
        }
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
        val pm: PowerManager = this.getSystemService(POWER_SERVICE) as PowerManager
        val isScreenOn: Boolean = pm.isScreenOn
        // A screen that is still on marks the activity active. A screen that is off closes this
        // activity and those below it sharing its affinity.
        if (isScreenOn) {
            isActive = true
        } else {
            finishAffinity()
        }
    }

    override fun onBackPressed() {
        try {
            // Settings is started before finish so the user returns there.
            startActivity(Intent(applicationContext, Settings::class.java))
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
