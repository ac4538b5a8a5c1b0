/*
 * Gates entry to the rest of the app behind a four-digit PIN typed on a NumberKeyboard, with
 * optional fingerprint, pattern-lock and decoy-screen paths. onCreate sends users with no stored
 * email to WelcomePage. beforeOnCreate may then hand off to PatternLockActivity or cover the
 * screen with a decoy dialog before the keypad can be used. Key presses flow from onNumberClicked
 * into numberPadClick, which keeps pswdField and the pswd_et text in step, checks the PIN once it
 * reaches four digits, and counts failures toward a break-in action. Creating the options menu
 * schedules firstLoad, which can start fingerprint auth by calling generateKey and then
 * cipherInit; a menu item can request the password by mail through ForgetPswd.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.fingerprint.FingerprintManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.PowerManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.Html
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.app.KeyguardManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.jalveria.VideoLock.numberkeyboard.NumberKeyboard
import com.jalveria.VideoLock.numberkeyboard.NumberKeyboardListener
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.CameraService
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.FingerprintHandler
import com.jalveria.VideoLock.support.MyApplication
import com.jalveria.VideoLock.support.Util

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

/**
 * Implements NumberKeyboardListener so the keypad wired up in createInstance delivers digit and
 * delete presses straight to this activity.
 */
class Lockscreen : AppCompatActivity(), NumberKeyboardListener {
    private var emailText_tv: TextView? = null
    private var lock_logo: ImageView? = null
    var app_name: TextView? = null
    private var pswd_et: EditText? = null
    private var toolbar: androidx.appcompat.widget.Toolbar? = null
    /**
     * Digits entered so far. numberPadClick caps it at four, a wrong PIN empties it, and the
     * delete key trims it.
     */
    private var pswdField: StringBuilder? = null
    /**
     * Wrong PINs since the last break-in action. It lives only in this activity instance, so it
     * starts again at zero whenever the lock screen is recreated.
     */
    private var inValidCount = 0
    /**
     * Set in generateKey and reused by cipherInit, so generateKey must run first or cipherInit's
     * keyStore!! throws.
     */
    private var keyStore: KeyStore? = null
    private var mWidthPixels = 0
    private var mHeightPixels = 0

    /**
     * Holds the AES/CBC/PKCS7 cipher that cipherInit prepares; fingerPrint wraps it in a
     * CryptoObject.
     */
    private var cipher: Cipher? = null
    /**
     * Copied from the is_patternLock preference in beforeOnCreate and read later by
     * onCreateOptionsMenu to decide whether the pin-type item shows.
     */
    var isPattern = false
    /**
     * True only when the launching intent carries from_pattern = true. This keeps a pattern-lock
     * user who was sent here from being bounced straight back.
     */
    var is_from_pattern = false

    /**
     * Fully qualified class name built in beforeOnCreate: a caller extra of Foo gives
     * Common.package_name + ".Foo", and a missing extra gives the FolderImageView name.
     */
    private var caller: String = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts before the email check, so the two-second ad timer runs even when this activity
        // immediately redirects and finishes.
        createTimer(COUNTER_TIME)

        AppUtils.Apptheme(this)
        val userEmail =
            Util.getPreference(
                applicationContext,
                "user_email",
                ""
            )
        // No stored email, null or empty, is treated as no account set up. Returning here keeps
        // any layout or view from being touched.
        if (userEmail == null || userEmail == "") {
            startActivity(Intent(this, WelcomePage::class.java))
            finish()
            return
        }
        // The layout must be set first because createInstance looks up views in it and lock_logo!!
        // below depends on that lookup.
        setContentView(R.layout.lock_screen)
        // beforeOnCreate may start PatternLockActivity and call finish(), but its return only
        // leaves that method. The rest of onCreate still runs on the finishing activity.
        beforeOnCreate()

        createInstance()

        lock_logo!!.setImageResource(R.mipmap.logo_home_foreground_white)

        // Waits 800 ms on a background thread and then calls initUI. Any exception, including an
        // interrupt during the sleep, is swallowed.
        Thread {

            try {
                Thread.sleep(800)
                initUI()
            } catch (e: Exception) {
                e.localizedMessage
            }
        }.start()
    }



    override fun onResume() {
        super.onResume()
    }

    /**
     * When the activity was launched with a data URI, passes it as the string extra "data" to
     * MainVideoFolder and closes every activity in this task with finishAffinity. Without data it
     * does nothing.
     */
    fun initUI() {

        if (this.intent.data != null) {
            val intent = Intent(this, MainVideoFolder::class.java)
            intent.putExtra("data", this.intent.data.toString())
            startActivity(intent)
            finishAffinity()
        }

    }


    /**
     * Only MY_REQUEST_CODE (0) is handled: a non-OK result closes the lock screen, and RESULT_OK
     * reruns initUI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                finish()
            } else {
                initUI()
            }
        }
    }


    /**
     * Fingerprint auth starts only when the is_fingerPrint preference is true and the device runs
     * API 23 (M) or later, where FingerprintManager exists.
     */
    private fun firstLoad() {

        val isFingerprint =
            Util.getPreference(
                applicationContext,
                "is_fingerPrint",
                false
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFingerprint) fingerPrint()

    }


    private fun beforeOnCreate() {
        caller = if (intent.getStringExtra("caller") != null) Common.package_name + "." + intent.getStringExtra(
                "caller"
            )
            else Common.package_name + ".FolderImageView"

        val show_alert_on_login = Util.getPreference(
            applicationContext,
            "show_update_popup",
            false
        )
        // Only ever sets the shared flag to true. A true left from earlier is never reset here.
        if (show_alert_on_login)  Common.show_update_popup = true

        val isPatternLock = Util.getPreference(
            applicationContext,
            "is_patternLock",
            false
        )
        this.isPattern = isPatternLock

        // intent.extras is null when the activity is launched with no extras; the !! then throws,
        // and the catch maps that case to false.
        is_from_pattern =
            try {
                intent.extras!!.getBoolean("from_pattern", false)
            } catch (e: Exception) {
                false
            }
        // With pattern lock enabled and no from_pattern marker, the user is sent to
        // PatternLockActivity instead of the PIN pad. The putExtra writes to this activity's own
        // intent, not to the new one.
        if (isPatternLock && !is_from_pattern) {
            getIntent().putExtra("from_pattern", false);
            startActivity( Intent(this, PatternLockActivity::class.java))
            finish()
            return
        }

        val is_fake_screen_on =
            Util.getPreference(
                applicationContext,
                "is_fake_screen_on",
                false
            )

        // The decoy appears only when it is enabled, fs_type is non-empty, and no decoy dialog
        // exists yet on this instance.
        if (is_fake_screen_on){
            if(!(Util.getPreference(
                applicationContext,
                "fs_type",
                ""
            ).equals("")) && fake_alert == null){
                show_fake_alert()
            }
        }

    }

    /**
     * Assigned in show_fake_alert. Every decoy touch handler and the back-key handler dismiss
     * through it, which works because those listeners can only fire after the dialog is shown.
     */
    var fake_alert: AlertDialog?=null

    /**
     * Shared by all three decoy hold handlers: ACTION_DOWN sets it and posts a check, and
     * ACTION_UP clears it. For example, a press at 0 ms, a release at 200 ms and a new press at
     * 1000 ms let the first check, at 1500 ms, see true and dismiss after only a 500 ms second
     * hold.
     */
    private var isLongPress: Boolean = false


    /**
     * Shows a full-screen decoy in one of three styles, chosen by fs_type. Only a hold of
     * longClickDuration (1500 ms) on a chosen view dismisses it and reveals the PIN pad
     * underneath; the visible buttons close the lock screen instead.
     */
    fun show_fake_alert() {
        val alertDialog = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val dialogView = layoutInflater.inflate(R.layout.fake_screen_alert, null)
        val alert_close_layout = dialogView.findViewById<RelativeLayout>(R.id.fake_close_layout)
        val alert_bug_layout = dialogView.findViewById<RelativeLayout>(R.id.fake_bug_layout)
        val alert_wait_layout = dialogView.findViewById<RelativeLayout>(R.id.fake_wait_layout)

        // These are the activity's own window attributes, not the dialog's; the dialog is sized
        // later through setContentView.
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        val type = Util.getPreference(applicationContext, "fs_type", "")
        // Matching is exact and case-sensitive. Any other non-empty fs_type hides all three
        // layouts and leaves a blank full-screen dialog.
        when (type) {
            "Virus Warning" -> {
                alert_close_layout.setVisibility(View.GONE);
                alert_bug_layout.setVisibility(View.VISIBLE);
                alert_wait_layout.setVisibility(View.GONE);
                val dismiss = dialogView.findViewById<Button>(R.id.fake_bug_ok);
                val force_dismiss = dialogView.findViewById<ImageView>(R.id.fake_bug)
                // The visible OK button shows an "Application stopped" toast and closes the lock
                // screen without revealing it.
                dismiss.setOnClickListener { view2: View ->
                    Toast.makeText(applicationContext, "Application stopped", Toast.LENGTH_LONG).show()
                    finish()
                }
                // Holding the bug image for 1500 ms dismisses the decoy. Returning true consumes
                // every event on that view.
                force_dismiss.setOnTouchListener(View.OnTouchListener { view: View?, motionEvent: MotionEvent ->

                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        isLongPress=true
                        val handler = Handler()
                        handler.postDelayed(Runnable {
                            if (isLongPress) {
                                fake_alert!!.dismiss()
                            }
                        }, longClickDuration.toLong())
                    } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                        isLongPress=false
                    }

                    true
                })


            }
            "Force close" -> {
                alert_close_layout.setVisibility(View.VISIBLE);
                alert_bug_layout.setVisibility(View.GONE);
                alert_wait_layout.setVisibility(View.GONE);
                val close = dialogView.findViewById<Button>(R.id.fake_close);
                val report = dialogView.findViewById<Button>(R.id.fake_report)
                // Replaced by the click listener set a few lines below, so this toast never
                // appears.
                close.setOnClickListener { view2: View ->
                    Toast.makeText(applicationContext, "Reported successfully", Toast.LENGTH_LONG).show()
                    finish()

                }
                close.setOnTouchListener (View.OnTouchListener { view: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        isLongPress=true
                        val handler = Handler()
                        handler.postDelayed(Runnable {
                            if (isLongPress) {
                                fake_alert!!.dismiss()
                            }
                        }, longClickDuration.toLong())
                    } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                        isLongPress=false
                    }
                    // Left unconsumed, so a short tap still reaches the click listener below.
                    false

                });
                // A view keeps only one click listener, so this one wins: a tap on close dismisses
                // the decoy and finishes the activity.
                close.setOnClickListener { view2: View ->
                    fake_alert!!.dismiss()
                    finish()

                }
                // Report closes the activity without dismissing the decoy first.
                report.setOnClickListener { view2: View ->
                    finish();
                }

            }
            "Waiting screen" -> {
                alert_close_layout.setVisibility(View.GONE);
                alert_bug_layout.setVisibility(View.GONE);
                alert_wait_layout.setVisibility(View.VISIBLE);
                val fake_wait = dialogView.findViewById<GifImageView>(R.id.fake_wait)
                // The animated waiting image is the only way out of this style; holding it for
                // 1500 ms dismisses the decoy.
                fake_wait.setOnTouchListener (View.OnTouchListener { view: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        isLongPress=true
                        val handler = Handler()
                        handler.postDelayed(Runnable {
                            if (isLongPress) {
                                fake_alert!!.dismiss()
                            }
                        }, longClickDuration.toLong())
                    } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                        isLongPress=false
                    }
                    true
                });

            }
            else -> {
                alert_close_layout.setVisibility(View.GONE);
                alert_bug_layout.setVisibility(View.GONE);
                alert_wait_layout.setVisibility(View.GONE);
            }
        }
        // Cancel on outside touch and cancelable are both off, so only the handlers above and the
        // key listener below can close the dialog.
        fake_alert = alertDialog.create();
        fake_alert!!.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent);
        fake_alert!!.setCanceledOnTouchOutside(false);
        fake_alert!!.setCancelable(false);
        // Back dismisses the decoy and closes the activity. Returning true consumes every other
        // key too, so for example volume keys do nothing while the decoy is up.
        fake_alert!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) { fake_alert!!.dismiss(); finish() }
            true
        })

        fake_alert!!.show();
        // As the dialog's whole content, not an AlertDialog panel that shrinks to it, the decoy covers the screen.
        fake_alert!!.setContentView(dialogView)


    }



    override fun onBackPressed() {
        finish()
    }

    /**
     * If the screen is already off when the activity pauses, for example after a power-button
     * press, finishAffinity closes every activity in the task. Coming back then needs a fresh
     * launch.
     */
    override fun onPause() {
        val powerManager =
                getSystemService(POWER_SERVICE) as PowerManager
            val isScreenOn = powerManager.isScreenOn
            if (!isScreenOn) {
                finishAffinity()
            }
            super.onPause()
    }


    /**
     * Must run after setContentView; each findViewById returns null without the lock_screen
     * layout.
     */
    private fun createInstance() {
        emailText_tv = findViewById<TextView>(R.id.enter_pswd_tv)
        lock_logo = findViewById<ImageView>(R.id.lock_logo)
        toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        pswd_et = findViewById<EditText>(R.id.pswd)
        app_name= findViewById<TextView>(R.id.app_name)
        pswdField = StringBuilder()
        setSupportActionBar(toolbar)
        // supportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<NumberKeyboard>(R.id.numberKeyboard).setListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_toolbar, menu)
        val isPatternDrawn = Util.getPreference(
            getApplicationContext(),
            "is_patternDrawn",
            false
        )
        // Item index 1 is treated as the pin-type entry. It stays visible only when both
        // is_patternDrawn and isPattern are true; either one false hides it.
        if (!isPatternDrawn) menu.getItem(1).isVisible = false

        if(this.isPattern ) menu.getItem(1).setTitle(R.string.pattern_lock_title)
        else menu.getItem(1).isVisible = false

        val handler = Handler()
        // firstLoad runs 500 ms after the menu is built, so fingerprint auth waits for menu
        // creation and starts again each time the menu is recreated.
        handler.postDelayed(Runnable {
            firstLoad()
        }, 500)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menuForgot) {
            val askForgetPswd = askForgetPswd()
            askForgetPswd.show()
            // getButton only returns the buttons once the dialog is shown, which is why the
            // colours are applied after show().
            val buttonPositive =
                askForgetPswd.getButton(AlertDialog.BUTTON_POSITIVE)
            val buttonNegative =
                askForgetPswd.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonPositive.setTextColor(Color.parseColor("#4385f5"))
            buttonPositive.setBackgroundColor(Color.parseColor("#FFFFFF"))
            buttonNegative.setTextColor(Color.parseColor("#4385f5"))
            buttonNegative.setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
        // change pin type
        if (id == R.id.menuPinType) {
            // Switches to the pattern screen and drops this PIN screen.
            startActivity(Intent(applicationContext, PatternLockActivity::class.java))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Appends only while the shown text is four characters or fewer. numberPadClick then
     * overwrites pswd_et with pswdField, which holds no more than four digits.
     */
    override fun onNumberClicked(number: Int) {
        Util.vibrateOnTouch(this)
        val text = pswd_et!!.text.toString()
        val trimmedText = text.trim { it <= ' ' }
        if (trimmedText.length <= 4) {
            pswd_et!!.append(number.toString().trim { it <= ' ' })
            numberPadClick(number.toString().trim { it <= ' ' })
        }
    }

    /**
     * Removes the last digit from both pswd_et and pswdField. When one character or none is left,
     * both are cleared instead.
     */
    override fun onLeftAuxButtonClicked() {
        Util.vibrateOnTouch(this)
        runOnUiThread {
            val text = pswd_et!!.text.toString()
            val trimmedText = text.trim { it <= ' ' }
            if (trimmedText.length <= 1) {
                pswd_et!!.setText("")
                pswdField!!.delete(0, trimmedText.length)
            } else {
                pswd_et!!.setText(
                    trimmedText.substring(
                        0,
                        trimmedText.length - 1
                    )
                )
                pswdField!!.deleteCharAt(pswdField!!.length - 1)
            }
        }
    }

    override fun onRightAuxButtonClicked() {}
    /**
     * Checks the PIN once four digits are in, comparing them case-insensitively with the stored
     * user_pswd. For example, with 1234 stored, pressing 1, 2, 3, 4 opens MainFragment and
     * finishes this activity. Any other four digits count as a failure, and the input is cleared
     * with a shake animation.
     */
    fun numberPadClick(number: String) {
        if (pswdField.toString().length < 4) {
            pswdField!!.append(number)
            runOnUiThread { pswd_et!!.setText(pswdField.toString()) }
            if (pswdField.toString().length == 4) {
                if (pswdField.toString().equals(
                        Util.getPreference(
                            applicationContext,
                            "user_pswd",
                            ""
                        ), ignoreCase = true)
                ) {
                    val mainFolderIntent = Intent(applicationContext, MainFragment::class.java)
                    startActivity(mainFolderIntent)
                    finish()
                } else {
                    val is_breakin =
                        Util.getPreference(
                            applicationContext,
                            "is_breakin",
                            false
                        )
                    if (is_breakin) {
                        // breakin_count is re-read on each failure. With a value of 3, the third
                        // wrong PIN starts setBreakIn and resets the count; with 0 it never
                        // matches, because inValidCount is at least 1 here.
                        attempt = Util.getPreference(
                            applicationContext,
                            "breakin_count",
                            0
                        )
                        inValidCount++
                        if (attempt == inValidCount) {
                            inValidCount = 0
                            setBreakIn().execute()
                        }
                    }
                    // Keypad callbacks already arrive on the UI thread, so this block runs at
                    // once.
                    runOnUiThread {
                        emailText_tv!!.setText(R.string.invalid_pswd)
                        pswd_et!!.setText("")
                        pswdField!!.delete(0, pswdField!!.length)

                        // Load the animation
                        val animation1 = AnimationUtils.loadAnimation(
                            this@Lockscreen,
                            R.anim.folder_animation
                        )

                        // Reset the animation
                        animation1.reset()

                        // Stop the view we're about to animate
                        emailText_tv!!.clearAnimation()

                        // Animate the view
                        emailText_tv!!.startAnimation(animation1)
                    }
                }
            }
        }
    }

    /**
     * Builds the confirmation dialog, with the stored email partly masked and a send button that
     * starts ForgetPswd.
     */
    private fun askForgetPswd(): AlertDialog {
        val dialogMessage: String
        val emailId =
            Util.getPreference(
                applicationContext,
                "user_email",
                ""
            )
        // Masks each character that has at least two characters before it and at least one more
        // before the @, so a local part abcdefg shows as ab****g with the @ and domain kept. The
        // !! holds because onCreate leaves when no email is stored.
        val output = emailId!!.replace("(?<=.{2}).(?=[^@]*?.@)".toRegex(), "*")
        val myHtmlString = "<font color='#000000'>" + getString(R.string.forget_pswd) + "</font>"
        dialogMessage = "Do you want to send password to $output ?"
        return AlertDialog.Builder(this)
            .setTitle(Html.fromHtml(myHtmlString))
            .setMessage(Html.fromHtml("<font color='#BF000000'>$dialogMessage</font>"))
            .setPositiveButton(
                Html.fromHtml("<font color='#4385f5'>" + getString(R.string.send) + "</font>")
            ) { dialog, which ->

                    ForgetPswd().execute()
                dialog.dismiss()
            }
            .setNegativeButton(
                Html.fromHtml("<font color='#4385f5'>" + getString(R.string.cancel) + "</font>")
            ) { dialog, which -> dialog.dismiss() }.create()
    }





    /**
     * Posts the stored email and user_pswd as form fields to Common.mail_URL with a blocking call,
     * so it must run off the main thread. It returns the response body as text, or null after any
     * exception.
     */
    @Throws(IOException::class)
    fun forgetPswd(): String? {
        try {
            val formBody = FormBody.Builder()
                .add(
                    "email",
                    Util.getPreference(
                        applicationContext,
                        "user_email",
                        ""
                    )!!
                )
                .add(
                    "password",
                    Util.getPreference(
                        applicationContext,
                        "user_pswd",
                        ""
                    )!!
                )
                .build()
            val request =
                Request.Builder().url(Common.mail_URL).post(formBody).build()
            try {
                val response =
                    client.newCall(request).execute()
                return response.body!!.string()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * One OkHttpClient per activity instance, shared by every forgetPswd call.
     */
    private val client =
            OkHttpClient()
    /**
     * Hold time in milliseconds before a decoy hold dismisses the dialog.
     */
    private val longClickDuration =
            1500
    private var attempt = 0

    /**
     * Builds a CameraService with the application context on a background thread. If that throws,
     * every activity in the task is closed.
     */
    inner class setBreakIn : AsyncTask<Void?, Void?, Void?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            try {
                CameraService(applicationContext)
            } catch (e: Exception) {
                finishAffinity()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
        }
    }

    /**
     * Runs forgetPswd on a worker thread and shows the server's status field as a toast.
     */
    private inner class ForgetPswd :
            AsyncTask<Void?, Void?, Void?>() {
        var response: String? = ""
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                response = forgetPswd()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            try {
                // A null or non-JSON response, or a missing status key, throws here and leads to
                // the generic R.string.error toast.
                val jsonObject = JSONObject(response)
                val status = jsonObject.getString("status")
                Toast.makeText(this@Lockscreen.applicationContext, status, Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@Lockscreen.applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Counts down seconds * 1000 ms in 1000 ms ticks, so COUNTER_TIME 2 fires onFinish after 2000
     * ms. The timer is never cancelled, so it fires even after the activity has finished.
     */
    private fun createTimer(seconds: Long) {
        object : CountDownTimer(seconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // If the application is not an instance of MyApplication, no ad is shown.
                val myApplication: MyApplication = application as? MyApplication ?: return

                // Show the app open ad.
                myApplication.showAdIfAvailable(
                    this@Lockscreen,
                    object : MyApplication.OnShowAdCompleteListener {
                        override fun onShowAdComplete() {
                        }
                    })
            }
        }.start()
    }

    /*
    Here for finger print we check if the device has finger print scanner or not 
    if device has fingerprint scanner then we build key using key generator and 
     initialize the cypher then,
     we pass the cypher object into CryptoObject wrapper class
     
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun fingerPrint() {
        // A runtime guard that holds even for callers that ignore the RequiresApi annotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val keyguardManager =
            getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val fingerprintManager = getSystemService(FINGERPRINT_SERVICE) as FingerprintManager
        // The checks run in order: hardware, permission, enrolled fingerprints, then a secure lock
        // screen. The first one that fails shows its toast and auth is not started.
        if (!fingerprintManager.isHardwareDetected) {
            Toast.makeText(applicationContext, R.string.no_finger_print_device, Toast.LENGTH_LONG).show()
        } else if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                applicationContext,
                R.string.no_finger_print_permission,
                Toast.LENGTH_LONG
            )
                .show()
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(
                applicationContext, R.string.atleast_one_finger_print_required, Toast.LENGTH_LONG
            )
                .show()
        } else if (!keyguardManager.isKeyguardSecure) {
            Toast.makeText(applicationContext, R.string.not_enabled_in_settings, Toast.LENGTH_LONG).show()
        } else {
            // Creates a key under KEY_NAME on every call, then prepares the cipher with it. If
            // cipherInit returns false, auth silently does not start.
            generateKey()
            if (cipherInit()) {
                val cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                // The handler is kept in the shared Common.com_fing, so it outlives this call and
                // can be reached from elsewhere.
                Common.com_fing = FingerprintHandler(this@Lockscreen)
                Common.com_fing!!.startAuth(fingerprintManager, cryptoObject)
            }
        }
    }

    // Create a KeyStore and KeyGenerator
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected fun generateKey() {
        try {
            // If this lookup fails, the error is only printed and keyStore stays null.
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val keyGenerator = try {
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }
        try {
            keyStore!!.load(null)
            // Creates an AES key for CBC with PKCS7 padding that requires user authentication.
            // This is what ties the cipher to a fingerprint match through the CryptoObject.
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                    )
                    .build()
            )
            keyGenerator.generateKey()
        } catch (exception: NoSuchAlgorithmException) {
            throw RuntimeException(exception)
        } catch (exception: InvalidAlgorithmParameterException) {
            throw RuntimeException(exception)
        } catch (exception: CertificateException) {
            throw RuntimeException(exception)
        } catch (exception: IOException) {
            throw RuntimeException(exception)
        }
    }



    // Initialize the cipher
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun cipherInit(): Boolean {
        // Built locally and stored in the field only once getInstance has succeeded.
        var cipher: Cipher
        try {
            cipher =
                Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
                )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }
        this.cipher = cipher
        try {
            keyStore!!.load(null)
            // Reads back the key that generateKey stored under KEY_NAME; the cast throws if no
            // such key exists, and that falls into the final catch.
            val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
            this.cipher!!.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: Exception) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    companion object {
        /**
         * In seconds; createTimer multiplies it by 1000.
         */
        private const val COUNTER_TIME = 2L
        private const val KEY_NAME = "MySecret"
        /**
         * The request code that onActivityResult reacts to.
         */
        private const val MY_REQUEST_CODE =
            0

    }
}
