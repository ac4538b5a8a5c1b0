/*
 * Shows a pattern-drawing lock screen and decides what happens after each attempt. A matched
 * pattern opens MainFragment. A wrong one shows an error, and when break-in capture is enabled it
 * can start CameraService after a set number of misses. On API 23 and later, when the fingerprint
 * preference is on, it checks the device's fingerprint readiness, creates an AES key in
 * AndroidKeyStore and starts FingerprintHandler. generateKey and cipherInit share the keyStore and
 * cipher fields, so generateKey must run first. The forgot-password menu item posts the stored
 * email and password to Common.mail_URL and, once the reply parses, switches to the PIN
 * Lockscreen.
 */
package com.jalveria.VideoLock.PatternLock_Library

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.fingerprint.FingerprintManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.StrictMode
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.jalveria.VideoLock.Lockscreen
import com.jalveria.VideoLock.MainFragment
import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.support.CameraService
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.FingerprintHandler
import com.jalveria.VideoLock.support.Util

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyManagementException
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

import me.zhanghai.android.patternlock.PatternView

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Open so a subclass can override isStealthModeEnabled, isPatternCorrect and onForgotPassword; the
 * activity registers itself as its PatternView's listener.
 */
open class ConfirmPatternActivity @Throws(KeyManagementException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class) constructor() :
        BasePatternActivity(), PatternView.OnPatternListener {

    companion object {

        /**
         * Result code set by onForgotPassword; its value equals Activity.RESULT_FIRST_USER.
         */
        const val RESULT_FORGOT_PASSWORD = 1
        var count = 0

        /**
         * Bundle key under which mNumFailedAttempts is written in onSaveInstanceState and read
         * back in onCreate.
         */
        private const val KEY_NUM_FAILED_ATTEMPTS = "num_failed_attempts"
        /**
         * Alias of the AES key; generateKey stores the key under it and cipherInit looks it up by
         * it, so both must use the same value.
         */
        private const val KEY_NAME = "MySecret"
    }

    var TAKE_PHOTO_CODE = 0
    /**
     * Break-in threshold, re-read from the breakin_count preference on every wrong pattern.
     */
    protected var attempt: Int = 0
    /**
     * Carried across activity recreation through the saved-state bundle.
     */
    protected var mNumFailedAttempts: Int = 0
    /**
     * Wrong patterns since the last break-in capture; it is not saved in the bundle, so recreation
     * restarts it at zero.
     */
    protected var tempCount: Int = 0
    /**
     * One HTTP client per activity instance, used only by forgetPswd.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mMessageText and mPatternView come from BasePatternActivity and must be non-null after
        // super.onCreate, or these !! calls throw.
        mMessageText!!.setText(R.string.pl_draw_pattern_to_unlock)

        mPatternView!!.setInStealthMode(isStealthModeEnabled)
        mPatternView!!.setOnPatternListener(this)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitleView = findViewById<TextView>(R.id.toolbar_title)
        toolbar!!.visibility = View.VISIBLE
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbarTitleView.text = "Confirm Pattern"
        ViewAccessibilityCompat.announceForAccessibility(mMessageText!!, mMessageText!!.text)

        // Installs a VM policy with no checks enabled, replacing any process-wide StrictMode VM
        // policy set earlier.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        if (savedInstanceState == null) {
            mNumFailedAttempts = 0
        } else {
            mNumFailedAttempts = savedInstanceState.getInt(KEY_NUM_FAILED_ATTEMPTS)
        }

        // The fingerprint flow needs both this preference and API 23, because FingerprintManager
        // exists only from Marshmallow.
        val is_fingerPrint = Util.getPreference(this@ConfirmPatternActivity.applicationContext, "is_fingerPrint", false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && is_fingerPrint) {
            fingerPrint()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_toolbar, menu)

        // Item position 1 in menu_toolbar stays visible only when pattern lock is on; its title is
        // still set in both cases.
        val is_patternLock = Util.getPreference(applicationContext, "is_patternLock", false)

        if (!is_patternLock) {
            menu.getItem(1).isVisible = false
        }
        if (is_patternLock)
            menu.getItem(1).setTitle(R.string.pin)
        else
            menu.getItem(1).setTitle(R.string.pattern_lock_title)

        return true
    }

    /**
     * AlertDialog buttons exist only after show(), so the colours are applied after ask.show();
     * getButton would return null before it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()

        if (id == R.id.menuForgot) {
            val ask = askForgetPswd()
            ask.show()
            val innerPositiveButton = ask.getButton(DialogInterface.BUTTON_POSITIVE)
            val innerNegativeButton = ask.getButton(DialogInterface.BUTTON_NEGATIVE)

            innerPositiveButton.setTextColor(Color.parseColor("#4385f5"))
            innerPositiveButton.setBackgroundColor(Color.parseColor("#FFFFFF"))
            innerNegativeButton.setTextColor(Color.parseColor("#4385f5"))
            innerNegativeButton.setBackgroundColor(Color.parseColor("#FFFFFF"))


        }

        // Switches to the PIN Lockscreen, marking with from_pattern that it came from here, and
        // closes this screen.
        if (id == R.id.menuPinType) {
            val pinIntent = Intent(this@ConfirmPatternActivity.applicationContext, Lockscreen::class.java)
            pinIntent.putExtra("from_pattern", true)
            startActivity(pinIntent)
            finish()
        }
        // Both branches still fall through to the superclass, whose return value is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the confirmation dialog; only the positive button starts ForgetPswd, and both buttons
     * dismiss the dialog.
     */
    private fun askForgetPswd(): AlertDialog {

        val userEmail = Util.getPreference(applicationContext, "user_email", "")!!
        // Masks the local part of the address except its first two and last characters
        val maskEmail = userEmail.replace("(?<=.{2}).(?=[^@]*?.@)".toRegex(), "*")

        return AlertDialog.Builder(this@ConfirmPatternActivity)
                .setTitle(Html.fromHtml("<font color='#000000'>" + getString(R.string.forget_pswd) + "</font>"))
                .setMessage(Html.fromHtml("<font color='#BF000000'>" + "Do you want to send password to " + maskEmail + " ?" + "</font>"))
                .setPositiveButton(Html.fromHtml("<font color='#4385f5'>" + getString(R.string.send) + "</font>")) { dialog, which ->
                    ForgetPswd().execute()
                    dialog.dismiss()
                }
                .setNegativeButton(Html.fromHtml("<font color='#4385f5'>" + getString(R.string.cancel) + "</font>")) { dialog, which -> dialog.dismiss() }
                .create()
    }

    /**
     * Runs the blocking HTTP call on a background thread, because network I/O on the main thread
     * throws NetworkOnMainThreadException; onPostExecute then handles the reply on the main
     * thread.
     */
    private inner class ForgetPswd : AsyncTask<Void, Void, Void>() {

        /**
         * Holds the response body, or null when forgetPswd failed.
         */
        var response: String? = ""

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                // forgetPswd catches its own errors and returns null, so this catch is reached
                // only by exceptions thrown outside it.
                response = forgetPswd()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            try {
                // A null or non-JSON reply, or one without a status field, throws here and ends in
                // the catch that shows R.string.error.
                val mJsonObject = JSONObject(response)
                val status = mJsonObject.getString("status")
                Toast.makeText(applicationContext, status, Toast.LENGTH_SHORT).show()
                // Whatever text the status holds, once it parses the pattern lock preference is
                // turned off and the PIN Lockscreen replaces this activity.
                Util.setPreference(applicationContext, "is_patternLock", false)
                startActivity(Intent(this@ConfirmPatternActivity.applicationContext, Lockscreen::class.java))
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends the user_email and user_pswd preferences as a form POST and blocks until the reply
     * arrives, so it must not run on the main thread. Although it declares IOException, both
     * nested catches swallow every exception, so failure shows up only as a null return.
     */
    @Throws(IOException::class)
    fun forgetPswd(): String? {
        try {
            val formBody = FormBody.Builder()
                    .add("email", Util.getPreference(applicationContext, "user_email", "")!!)
                    .add("password", Util.getPreference(applicationContext, "user_pswd", "")!!)
                    .build()

            val request = Request.Builder()
                    .url(Common.mail_URL)
                    .post(formBody)
                    .build()
            try {

                val response = client.newCall(request).execute()
                // The HTTP status code is not checked, so an error page's body is returned like a
                // normal reply.
                return response.body!!.string()

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_NUM_FAILED_ATTEMPTS, mNumFailedAttempts)
    }

    /**
     * Cancels any pending clear so a new drawing isn't wiped halfway, and resets the red Wrong
     * display left by a failed attempt.
     */
    override fun onPatternStart() {
        removeClearPatternRunnable()
        mPatternView!!.displayMode = PatternView.DisplayMode.Correct
    }

    override fun onPatternCleared() {
        removeClearPatternRunnable()
    }

    /**
     * A correct pattern goes straight to onConfirmed; otherwise the wrong-pattern feedback and
     * break-in counting run inside runOnUiThread.
     */
    override fun onPatternDetected(pattern: List<PatternView.Cell>) {
        if (isPatternCorrect(pattern)) {
            onConfirmed()
        } else {
            runOnUiThread {
                mMessageText!!.setText(R.string.pl_wrong_pattern)
                mPatternView!!.displayMode = PatternView.DisplayMode.Wrong
                postClearPatternRunnable()
                ViewAccessibilityCompat.announceForAccessibility(mMessageText!!, mMessageText!!.text)

                // Break-in example: with breakin_count 3, the third wrong pattern makes tempCount
                // equal 3, starts setBreakIn and resets the count. With breakin_count 0 it never
                // fires, because tempCount is at least 1 by the time it is compared.
                if (Util.getPreference(applicationContext, "is_breakin", false)) {

                    tempCount += 1
                    attempt = Util.getPreference(applicationContext, "breakin_count", 0)

                    if (attempt == tempCount) {
                        setBreakIn().execute()
                        tempCount = 0
                    }
                }
            }
        }
    }

    /**
     * False here, so the drawn path stays visible unless a subclass overrides this.
     */
    protected open val isStealthModeEnabled: Boolean
        get() = false

    override fun onPatternCellAdded(pattern: List<PatternView.Cell>) {
        Util.vibrateOnTouch(this)
    }

    /**
     * Sets RESULT_OK for any caller waiting on a result, then opens MainFragment itself before
     * finishing.
     */
    protected fun onConfirmed() {
        setResult(Activity.RESULT_OK)
        startActivity(Intent(this@ConfirmPatternActivity.applicationContext, MainFragment::class.java))
        super.finish()
    }

    /**
     * Back closes every activity in this task's affinity instead of returning to the screen
     * beneath the lock.
     */
    override fun onBackPressed() {
        try {
            finishAffinity()
        } catch (io: Exception) {
            io.printStackTrace()
        }
    }

    protected fun onWrongPattern() {
        // Only changes the counter; the shown onPatternDetected does not call this method.
        mNumFailedAttempts++
    }

    protected fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Open hook; finishes with RESULT_FORGOT_PASSWORD for a caller that started this activity for
     * a result.
     */
    protected open fun onForgotPassword() {
        setResult(RESULT_FORGOT_PASSWORD)
        finish()
    }

    override fun onPause() {
        super.onPause()

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // Pausing with the screen off closes the whole task, so the app does not stay open behind
        // the device's own lock.
        if (!pm.isScreenOn) {
            finishAffinity()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a CameraService with the application context on a background thread; if construction
     * throws, the whole task is closed.
     */
    inner class setBreakIn : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg voids: Void): Void? {
            try {
                CameraService(this@ConfirmPatternActivity.applicationContext)
            } catch (ee: Exception) {
                finishAffinity()
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
        }
    }

    /**
     * The checks run in order, and only the first unmet one shows its toast; authentication starts
     * only when the hardware, permission, an enrolled fingerprint and a secure keyguard are all
     * present.
     */
    private fun fingerPrint() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

            if (!fingerprintManager.isHardwareDetected) {
                Toast.makeText(applicationContext, R.string.no_finger_print_device, Toast.LENGTH_LONG).show()
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager
                            .PERMISSION_GRANTED) {
                Toast.makeText(applicationContext, R.string.no_finger_print_permission, Toast.LENGTH_LONG).show()
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(applicationContext, R.string.atleast_one_finger_print_required, Toast.LENGTH_LONG).show()
            } else if (!keyguardManager.isKeyguardSecure) {
                Toast.makeText(applicationContext, R.string.not_enabled_in_settings, Toast.LENGTH_LONG).show()
            } else {
                // generateKey must come first: it assigns keyStore, which cipherInit dereferences
                // with !!.
                generateKey()

                if (cipherInit()) {
                    val cryptoObject = FingerprintManager.CryptoObject(cipher!!)
                    val helper = FingerprintHandler(this)
                    helper.startAuth(fingerprintManager, cryptoObject)
                }
            }
        }
    }

    /**
     * Runs on every fingerPrint call and generates a CBC/PKCS7 AES key under KEY_NAME.
     * setUserAuthenticationRequired(true) means the key can be used for crypto only after the user
     * authenticates.
     */
    protected fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val keyGenerator: KeyGenerator

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            // An AndroidKeyStore instance must be loaded, with a null parameter, before its keys
            // can be used.
            keyStore!!.load(null)
            keyGenerator.init(KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build())
            keyGenerator.generateKey()
        } catch (exc: NoSuchAlgorithmException) {
            throw RuntimeException(exc)
        } catch (exc: InvalidAlgorithmParameterException) {
            throw RuntimeException(exc)
        } catch (exc: CertificateException) {
            throw RuntimeException(exc)
        } catch (exc: IOException) {
            throw RuntimeException(exc)
        }

    }

    private var keyStore: KeyStore? = null
    private var cipher: Cipher? = null

    /**
     * Returns true when the cipher is ready for encryption with the KEY_NAME key. It returns false
     * only on KeyPermanentlyInvalidatedException, such as after new fingerprints are enrolled or
     * the secure lock screen is removed, and fingerPrint then skips authentication without a
     * message. Every other failure is rethrown as a RuntimeException.
     */
    fun cipherInit(): Boolean {
        val defaultCipher: Cipher

        try {
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        cipher = defaultCipher

        try {
            keyStore!!.load(null)
            val key = keyStore!!.getKey(KEY_NAME, null) as SecretKey
            // In ENCRYPT_MODE without an IV, the CBC cipher generates a random IV itself.
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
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
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }

    }

    /**
     * Open hook; this implementation returns true for every pattern, so onPatternDetected always
     * calls onConfirmed unless a subclass overrides it.
     */
    protected open fun isPatternCorrect(pattern: List<PatternView.Cell>): Boolean {
        return true
    }
}
