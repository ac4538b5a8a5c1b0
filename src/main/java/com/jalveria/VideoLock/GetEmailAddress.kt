/*
 * Lets the user enter an email address, checks its form and stores it in the "user_email"
 * preference, then moves on to Settings or MainFragment. onCreate binds the views and prefills any
 * stored address, then actionUI wires the save button. The launching intent's "is_from_settings"
 * extra decides where both saving and back navigation lead.
 */
package com.jalveria.VideoLock

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.jalveria.VideoLock.support.Util
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class GetEmailAddress : AppCompatActivity() {
    /**
     * Layout wrapping user_email_et; validation and saving read the text through it and show
     * errors on it.
     */
    private var emailInput: TextInputLayout? = null
    lateinit private var user_email_et: TextInputEditText
    private var save_email_btn: Button? = null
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
        user_email_et = findViewById(R.id.user_email_id)
        save_email_btn = findViewById(R.id.email_save_btn)

        // Reads the stored address with "" as the default, so the field is prefilled only when an
        // address was saved before.
        savedEmail = Util.getPreference(applicationContext, "user_email", "")!!
        if (!savedEmail.equals("", ignoreCase = true)
        ) {
            user_email_et.setText(savedEmail)
        }
    }

    private fun actionUI() {


        save_email_btn!!.setOnClickListener {
            // validEmail has already set the inline error, so this toast appears alongside it.
            if (!validEmail()) {
                Toast.makeText(this@GetEmailAddress, "Please enter all Field", Toast.LENGTH_LONG)
                    .show()
            } else {
                try {
                    // Both branches store the same text and differ only in the next screen. A
                    // missing extras bundle makes !! throw, which the catch below absorbs, leaving
                    // the user here with nothing saved.
                    if (intent.extras!!.getBoolean("is_from_settings")) {
                        Util.setPreference(
                            applicationContext,
                            "user_email",
                            emailInput!!.editText!!.getText().toString()
                        )
                        val intent = Intent(applicationContext, Settings::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        Util.setPreference(
                            applicationContext,
                            "user_email",
                            emailInput!!.editText!!.getText().toString()
                        )

                        val intent = Intent(
                            applicationContext,
                            MainFragment::class.java
                        )
                        startActivity(intent)
                        finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes this activity first, and the target activity is still
        // started afterwards. Expects extras on the launching intent, since !! throws otherwise.
        super.onBackPressed()
        if (intent.extras!!.getBoolean("is_from_settings")) {
            val intent = Intent(applicationContext, Settings::class.java)
            startActivity(intent)
            finish()
        } else {
            val gallery_intent = Intent(
                applicationContext,
                MainFragment::class.java
            )
            startActivity(gallery_intent)
            finish()
        }
    }

    private fun validEmail(): Boolean {
        emailIdUser = emailInput!!.editText!!.getText().toString()
        if (emailIdUser.isEmpty()) {
            emailInput!!.setError("Field can't be  Empty")
            return false
        } else if (!isValidEmail(emailIdUser)) {
            emailInput!!.setError("Enter valid Email")
            return false
        } else {
            emailInput!!.setError(null)
        }
        return true
    }

    companion object {
        fun isValidEmail(target: CharSequence?): Boolean {
            // Null or empty input returns false before a matcher is built.
            return if (TextUtils.isEmpty(target)) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }
    }
}
