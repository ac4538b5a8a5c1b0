/*
 * A four-digit PIN screen that runs in two passes of the same activity. The first pass ("welcome"
 * or "settings") collects a PIN and relaunches this activity with that PIN and from set to
 * "choose". The second pass compares the new entry with that PIN and, on a match, stores it as the
 * "user_pswd" preference before moving on to Settings or PermissionActivity. Input arrives through
 * NumberKeyboardListener callbacks. Digits are kept in pswdField and mirrored into pswd_et.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalveria.VideoLock.numberkeyboard.NumberKeyboard
import com.jalveria.VideoLock.numberkeyboard.NumberKeyboardListener
import com.jalveria.VideoLock.support.Util

class CheckPassword : AppCompatActivity(), NumberKeyboardListener {

    private var pswd_et: EditText? = null
    /**
     * Buffer of the digits entered so far, capped at four by NumberClick. It is the source for the
     * displayed text and for the PIN that gets compared or stored.
     */
    private var pswdField: StringBuilder? = null
    private var choose_lbl: TextView? = null
    private var amount = 0
    private var user_pswd = ""
    /**
     * Selects the mode. It stays empty when the extra is missing, and then no label is set and a
     * completed PIN triggers no branch.
     */
    private var from = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.number_password)

        initUI()
    }

    private fun initUI() {
        choose_lbl = findViewById(R.id.pswd_txt_tv)

        // Extras are read only when present, so user_pswd keeps "" unless the first pass supplied
        // a PIN.
        if (getIntent().getStringExtra("password") != null) {
            user_pswd = intent.extras!!.getString("password")!!

        }
        if (getIntent().getStringExtra("from") != null) {
            from = intent.extras!!.getString("from")!!

        }

        if (from.equals("welcome", ignoreCase = true)
            || from.equals("settings", ignoreCase = true)
        ) {
            choose_lbl!!.text = "Choose your password"
        } else if (from.equals("choose", ignoreCase = true)) {
            choose_lbl!!.text = "Confirm your password"
        }

        // createInstance must run before any keyboard callback, because the callbacks dereference
        // pswd_et and pswdField with !!.
        createInstance()
        actionUI()

    }


    override fun onNumberClicked(number: Int) {
        // The guard checks the displayed text, while NumberClick then overwrites that text with
        // the buffer, so the view ends up showing pswdField.
        if (pswd_et!!.text.toString().trim { it <= ' ' }.length < 4) {
            pswd_et!!.append(number.toString().trim { it <= ' ' })
            NumberClick(number.toString().trim { it <= ' ' })

        }
    }

    override fun onLeftAuxButtonClicked() {
        val text = pswd_et!!.text.toString().trim { it <= ' ' }
        // With one or no characters left, both the view and the buffer are cleared. This also
        // covers pressing delete on an empty field without an index error.
        if (text.length <= 1) {
            pswd_et!!.setText("")
            pswdField!!.delete(0, text.length)
        } else {
            pswd_et!!.setText(text.substring(0, text.length - 1))
            pswdField!!.deleteCharAt(pswdField!!.length - 1)
        }
    }

    private fun NumberClick(number: String) {
        if (pswdField.toString().length < 4) {
            pswdField!!.append(number)
            pswd_et!!.setText(pswdField.toString())
            // The mode is dispatched only on the fourth digit. For example, entering 1, 2, 3, 4 in
            // welcome mode opens the confirm pass with "1234".
            if (pswdField.toString().length == 4) {
                if (from.equals("welcome", ignoreCase = true)) {
                    // First entry: ask the user to confirm the chosen password
                    val intent_auth = Intent(this, CheckPassword::class.java)
                    intent_auth.putExtra("password", pswdField.toString().trim { it <= ' ' })
                    intent_auth.putExtra("from", "choose")
                    startActivity(intent_auth)
                    finish()
                } else if (from.equals("choose", ignoreCase = true)) {
                    if (user_pswd.equals(
                            pswdField.toString().trim { it <= ' ' },
                            ignoreCase = true
                        )
                    ) {
                        Util.setPreference(applicationContext, "user_pswd", pswdField.toString().trim { it <= ' ' })
                        // A true flag is reset before returning to Settings, so the next
                        // confirmation goes to PermissionActivity instead.
                        if (Util.getPreference(applicationContext, "from_change_pswd", false)) {
                            Util.setPreference(applicationContext, "from_change_pswd", false)
                            startActivity(Intent(this, Settings::class.java))
                            finish()
                        } else {
                            val intent_auth = Intent(this, PermissionActivity::class.java)
                            // Clearing the task keeps back navigation from returning to these PIN
                            // screens.
                            intent_auth.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent_auth.putExtra("is_from_settings",false)
                            startActivity(intent_auth)
                        }

                    } else {
                        // On a mismatch the buffer remains full, so further digits are ignored
                        // until the user deletes some with the left button.
                        choose_lbl!!.text = "Invalid Password"
                    }
                } else if (from.equals("settings", ignoreCase = true)) {
                    val intent_auth = Intent(this, CheckPassword::class.java)
                    intent_auth.putExtra("password", pswdField.toString().trim { it <= ' ' })
                    intent_auth.putExtra("from", "choose")
                    startActivity(intent_auth)
                    finish()
                }
            }
        }
    }

    override fun onRightAuxButtonClicked() {
    }

    override fun onBackPressed(){
        if (from.equals("settings", ignoreCase = true)) {
            startActivity(Intent(applicationContext, Settings::class.java))
            finish()
        }else{
            // Outside settings mode, back closes this activity and all others below it in the
            // task's affinity.
            finishAffinity()
        }
    }

    private fun createInstance() {
        pswd_et = findViewById(R.id.pswd)
        pswdField = StringBuilder()
        findViewById<NumberKeyboard>(R.id.numberKeyboard).setListener(this)
    }

    private fun actionUI() {
    }
}
