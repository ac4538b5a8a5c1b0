/*
 * Gathers storage paths, a database location, size formatting, a network check and app-wide flags
 * that screens share through the companion object. An instance is made from either an Activity or
 * a Context, and its path methods build names from the shared appName. DB_PATH() moves an older
 * database out of the shared folder before returning the private path. The companion's mutable
 * fields are process-wide, so any screen that writes them changes what every other screen reads.
 */
package com.jalveria.VideoLock.support

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.CancellationSignal
import android.os.Environment
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd

import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

import kotlin.jvm.JvmStatic

/**
 * Common Class To Provide Commonly Required Functionalities
 */
class Common {

    /**
     * Each constructor fills only one of these two fields and leaves the other null.
     */
    private var activity: Activity? = null
    private var context: Context? = null

    constructor(act: Activity) {
        this.activity = act
    }

    constructor(con: Context) {
        this.context = con
    }

    // Data Path
    /**
     * PATH Where Our Necessary Files & Datas Will Be Stored
     */
    fun DATA_PATH(): String {
        // The leading dot on the folder name hides it from file browsers that skip dot-files; the
        // result ends with a separator, so callers append bare file names.
        return Environment.getExternalStorageDirectory().toString() + "/.Apx_Videolocker/"
    }

    /**
     * Root directory of the external storage
     */
    fun Store_PATH(): File {
        return Environment.getExternalStorageDirectory()
    }

    /**
     * Path to the database, in the app's own storage where other apps can't read it. A database
     * left in DATA_PATH() moves there on first use, so its records stay.
     */
    fun DB_PATH(): String {
        // Prefers the Context when both could exist; with the constructors shown, exactly one is
        // non-null, so the !! does not fail.
        val db = (context ?: activity)!!.getDatabasePath("Apx_Videolocker.db")
        val shared = File(DATA_PATH(), "Apx_Videolocker.db")
        // Migration runs only when the old copy exists and the private one does not, so an
        // existing private database is never overwritten; if both exist, the old file stays where
        // it is.
        if (shared.exists() && !db.exists()) {
            db.parentFile!!.mkdirs()
            shared.copyTo(db)
            shared.delete()
            // The rollback journal left beside the old file is removed too, so no stale journal
            // stays behind.
            File(shared.path + "-journal").delete()
        }
        return db.path
    }


    fun TAKEIMAGE_PATH(): String {
        // Builds the same relative folder as CAMERA_SER_PATH(): a dot, the Base64 of appName, then
        // the Base64 of "Break", each followed by a separator. NO_WRAP keeps line breaks out of
        // the folder names.
        return ("." + Base64.encodeToString(appName.toByteArray(charset("UTF-8")),
                Base64.NO_WRAP) + File.separator
                + Base64.encodeToString("Break".toByteArray(charset("UTF-8")),
                Base64.NO_WRAP) + File.separator)
    }

    fun MAINFRAG_PATH(): String {
        // Unlike the Base64 paths, this one uses appName as plain text.
        return "." + appName + File.separator + "My Videos" + File.separator
    }

    fun PHOTOACT_PATH(): String {
        return "." + Base64.encodeToString(appName.toByteArray(charset("UTF-8")),
                Base64.NO_WRAP) + File.separator
    }

    fun CAMERA_SER_PATH(): String {
        return ("." + Base64.encodeToString(appName.toByteArray(charset("UTF-8")),
                Base64.NO_WRAP) + File.separator
                + Base64.encodeToString("Break".toByteArray(charset("UTF-8")),
                Base64.NO_WRAP) + File.separator)
    }


    companion object {

        // 1.gb 1,073,741,824
        private val SPACE_KB = 1024.0
        /**
         * 1024³ is 1,073,741,824, which still fits in an Int, so the Int product is safe before it
         * becomes a Double.
         */
        private val SPACE_MB: Double = (1024 * 1024).toDouble()
        private val SPACE_GB: Double = (1024 * 1024 * 1024).toDouble()
        /**
         * Each factor is a Double because 1024⁴ would overflow an Int.
         */
        private val SPACE_TB: Double = (1024.toDouble() * 1024.toDouble() * 1024.toDouble() * 1024.toDouble())

        var cancellationSignal: CancellationSignal? = null

        @JvmField
        var is_resume_needed: Boolean = false

        @JvmField
        var com_fing: FingerprintHandler? = null

        @JvmField
        var add_select_folder_position: Int = 0

        private val mInterstitialAd: InterstitialAd? = null

        @JvmField
        var show_update_popup: Boolean = false

        @JvmField
        var mail_URL: String = "http://mailer.example/mail.php"

        var appName: String = "apx_VideoLock"

        var isEmail: Boolean = false

        @JvmField
        var package_name = "com.jalveria.VideoLock"

        @JvmField
        var folderName: String = ""

        @JvmField
        var isVideo: Boolean = false

        var isPermissionIntent = false

        @JvmStatic
        fun admob_fullscreen(act: AppCompatActivity) {
            val adRequest = AdRequest.Builder().build()
        }


        /**
         * Here Details Page Refresh Bool Value Is Declared
         */
        var is_detail_refresh: Boolean = false

        /**
         * Here Fake Screen Bool Value Is Declared
         */
        var is_fake_screen_needed: Boolean = false

        /**
         * Formats a size in bytes as B, KB, MB, GB or TB
         */
        @JvmStatic
        fun getTotalSize(sizeInBytes: Double): String {
            val format: NumberFormat = DecimalFormat()
            format.maximumFractionDigits = 2
            var size: String
            try {
                // Picks the largest unit that still exceeds the value. For example, 1536.0 is at
                // least SPACE_KB but below SPACE_MB, so it gives 1536 / 1024 = "1.5 KB". Values
                // under 1024 are truncated, so 512.7 gives "512 B".
                size = if (sizeInBytes < SPACE_KB) {
                    format.format(sizeInBytes.toInt()) + " B"
                } else if (sizeInBytes < SPACE_MB) {
                    format.format(sizeInBytes / SPACE_KB) + " KB"
                } else if (sizeInBytes < SPACE_GB) {
                    format.format(sizeInBytes / SPACE_MB) + " MB"
                } else if (sizeInBytes < SPACE_TB) {
                    format.format(sizeInBytes / SPACE_GB) + " GB"
                } else {
                    format.format(sizeInBytes / SPACE_TB) + " TB"
                }
            } catch (e: Exception) {
                // If formatting throws, the fallback shows whole bytes with no unit scaling.
                size = sizeInBytes.toInt().toString() + " B"
            }
            return size
        }

        fun getImageByte(url: String?): ByteArray? {
            var data: ByteArray? = null
            try {
                // Returns null, not an empty array, when decryption throws.
                data = SecretFile.decrypt(url)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return data
        }

        /**
         * Check whether Network Connection Is Available Or Not
         *
         * @param con Context For Connectivity Manager
         * @return isOnline
         */
        @JvmStatic
        fun isOnline(con: Context): Boolean {
            var internetAvailable = false
            val connectivityManager = con
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // A null network info means no active network. A connection that is still being set up
            // already counts as online.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting) {
                internetAvailable = true
            }
            return internetAvailable
        }
    }

}
