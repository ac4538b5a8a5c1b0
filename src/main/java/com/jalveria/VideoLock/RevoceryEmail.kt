/*
 * Collects a recovery email. onCreate prefills the field from the user_email preference, and the
 * save button validates the text and stores it under the same key. The is_from_settings extra
 * picks the next screen after a save or a Back press: Settings when true, MainFragment when false.
 * Validation shows its messages on the TextInputLayout's error line.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jalveria.VideoLock.support.Util
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class RevoceryEmail : AppCompatActivity() {
    private var emailInput: TextInputLayout? = null
    lateinit var user_email_et: TextInputEditText
    private var save_email_btn: Button? = null
    /**
     * Holds the text read by the most recent validEmail call.
     */
    private var emailIdUser = ""
    private var savedEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.get_useremail)
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        emailInput = findViewById(R.id.input_email_id)
        user_email_et = findViewById<TextInputEditText>(R.id.user_email_id)
        save_email_btn = findViewById(R.id.email_save_btn)

        // Util.getPreference is given an empty default. An empty result leaves the field as the
        // layout sets it.
        savedEmail = Util.getPreference(applicationContext, "user_email", "")!!
        if (!savedEmail.equals("")) {
            user_email_et.setText(savedEmail)
        }
    }

    private fun actionUI() {
        save_email_btn!!.setOnClickListener {
            if (!validEmail()) {
                Toast.makeText(this, "Please enter all Field", Toast.LENGTH_LONG).show()
            } else {
                // Any exception, including one from a missing extras bundle at valueData!!, is
                // only printed. The button then has no visible effect.
                try {
                    val valueData = intent.extras
                    if (valueData!!.getBoolean("is_from_settings")) {
                        Util.setPreference(
                            applicationContext,
                            "user_email",
                            emailInput!!.editText!!.text.toString()
                        )
                        startActivity(Intent(applicationContext, Settings::class.java))
                        finish()
                    } else {
                        Util.setPreference(
                            applicationContext,
                            "user_email",
                            emailInput!!.editText!!.text.toString()
                        )
                        startActivity(Intent(applicationContext, MainFragment::class.java))
                        finish()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val valueData = intent.extras
        // Back follows the same route as a save, keyed on is_from_settings, but stores nothing.
        if (valueData!!.getBoolean("is_from_settings")) {
            startActivity(Intent(applicationContext, Settings::class.java))
            finish()
        } else {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }
    }

    private fun validEmail(): Boolean {
        emailIdUser = emailInput!!.editText!!.text.toString()
        // Empty and malformed input get different error texts. A valid entry clears any error left
        // from an earlier attempt.
        if (emailIdUser.isEmpty()) {
            emailInput!!.error = "Field can't be  Empty"
            return false
        } else if (!isValidEmail(emailIdUser)) {
            emailInput!!.error = "Enter valid Email"
            return false
        } else {
            emailInput!!.error = null
            return true
        }
    }

    companion object {
        fun isValidEmail(target: CharSequence?): Boolean {
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                .matches()
        }
    }
}
