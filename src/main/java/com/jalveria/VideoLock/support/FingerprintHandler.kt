/*
 * Bridges fingerprint authentication to an Activity: startAuth stores a new CancellationSignal in
 * the shared Common.cancellationSignal and starts scanning with this object as callback, and
 * stopFingerAuth cancels whatever signal that field holds, so it stops the most recent startAuth.
 * All four callbacks funnel into update, where only success leads anywhere.
 */
package com.jalveria.VideoLock.support

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.jalveria.VideoLock.MainFragment

@RequiresApi(api = Build.VERSION_CODES.M)
class FingerprintHandler(private val context : Activity) : FingerprintManager.AuthenticationCallback() {


    @SuppressLint("NewApi")
    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject?) {
        // The signal is replaced before the permission check, so even when scanning never starts,
        // stopFingerAuth finds a fresh signal to cancel.
        Common.cancellationSignal = CancellationSignal()
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.USE_FINGERPRINT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Flags are 0 and the crypto object may be null; the null handler leaves callbacks on
            // the main thread.
            manager.authenticate(cryptoObject, Common.cancellationSignal, 0, this, null)
        }
    }

    fun stopFingerAuth() {
        // Skips when no scan has been started or the signal is already canceled.
        if (Common.cancellationSignal != null) {
            if (!Common.cancellationSignal!!.isCanceled)
                Common.cancellationSignal!!.cancel()
        }
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        // The text is built but goes unused, because update acts only when success is true; the
        // same holds for the help and failure callbacks.
        update("Fingerprint Authentication error\n$errString", false)
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        update("Fingerprint Authentication help\n$helpString", false)
    }

    override fun onAuthenticationFailed() {
        update("Fingerprint Authentication failed.", false)
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        update("Fingerprint Authentication succeeded.", true)
    }

    // Only a successful authentication acts: it opens the main screen and closes this one.
    fun update(message: String, success: Boolean) {
        if (success) {
            context.startActivity(Intent(context, MainFragment::class.java))
            context.finish()
        }
    }

}
