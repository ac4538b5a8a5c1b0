/*
 * Shows the About Us screen with a contact email and sends the user back to either Settings or
 * MainFragment, depending on the "from" extra it was launched with. onCreate reads that extra
 * before createInstance binds the views and actionUI wires the toolbar and touch listener, so both
 * navigation paths see the final value. The shared Common.isEmail flag links the email touch
 * listener to onBackPressed, which uses it up on one press.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Common

class About_us : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    private var contact_mail: TextView? = null
    private var from: String? = ""
    private var isActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.AppthemeBlue(this)
        setContentView(R.layout.about_us)
        // When no extra is given, from stays an empty string, so both the toolbar and the back
        // navigation fall through to MainFragment.
        if (intent.getStringExtra("from") != null) {
            from = intent.extras!!.getString("from")
        }
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        contact_mail = findViewById(R.id.about_email)
        toolbar = findViewById(R.id.toolbar_aboutUs)
        contact_mail!!.setText(R.string.contact_email)
    }

    private fun actionUI() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.title = "About Us"
        }
        toolbar!!.setNavigationOnClickListener {
            // Kotlin's String?.equals returns false for null, so any value other than "settings",
            // in any letter case, opens MainFragment.
            if (from.equals("settings", ignoreCase = true)) {
                startActivity(Intent(this@About_us, Settings::class.java))
                finish()
            } else {
                startActivity(Intent(this@About_us, MainFragment::class.java))
                finish()
            }
        }


        // Remember that the mail link was touched so the next back press is ignored
        contact_mail!!.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                Common.isEmail = true

            }
            // Returning false leaves the touch unconsumed, so the TextView's own handling of the
            // email text still runs.
            false
        }
    }

    override fun onPause() {
        super.onPause()
        // Close the whole app when the screen turns off
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // onPause also fires for ordinary navigation, so the screen state is checked and only a
        // screen-off pause closes every activity in the task.
        val isScreenOn = powerManager.isScreenOn
        if (!isScreenOn) {
            finishAffinity()
        } else {
            isActive = true
        }
    }

    override fun onBackPressed() {
        // After the mail link, the press is ignored: this screen stays.
        if (!Common.isEmail) super.onBackPressed()


        // Checked again after the super call: when the flag was set, this branch clears it, so
        // only one back press is skipped.
        if (Common.isEmail) {
            Common.isEmail = false
        } else if (from.equals("settings", ignoreCase = true)) {
            startActivity(Intent(this@About_us, Settings::class.java))
            finish()
        } else {
            startActivity(Intent(this@About_us, MainFragment::class.java))
            finish()
        }
    }
}
