/*
 * Reads and writes string, boolean and int values in one private SharedPreferences file, and
 * buzzes the vibrator on touch when a stored flag allows it. Each setter fetches the shared
 * instance and commits its edit, so the value is written before the call returns. Each getter
 * returns the caller's default when the key is absent.
 */
package com.jalveria.VideoLock.support

import android.content.Context
import android.content.SharedPreferences
import android.os.Vibrator

object Util {
    @JvmStatic
    fun getPreference(mContext: Context, key: String?, defaultValue: String?): String? {
        // Every getter and setter here uses the one preferences file named by Common.appName.
        val pref = mContext.getSharedPreferences(Common.appName, Context.MODE_PRIVATE)
        return pref.getString(key, defaultValue)
    }

    @JvmStatic
    fun setPreference(context: Context, key: String?, value: String?) {
        // commit() writes synchronously on the calling thread, unlike apply().
        getSharedPrefrenceInstance(context).edit().putString(key, value).commit()
    }

    @JvmStatic
    fun getSharedPrefrenceInstance(mContext: Context): SharedPreferences {
        return mContext.getSharedPreferences(Common.appName, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun setPreference(context: Context, key: String?, value: Boolean) {
        getSharedPrefrenceInstance(context).edit().putBoolean(key, value).commit()
    }

    @JvmStatic
    fun getPreference(mContext: Context, key: String?, defaultValue: Boolean): Boolean {
        val pref = mContext.getSharedPreferences(Common.appName, Context.MODE_PRIVATE)
        // SharedPreferences throws ClassCastException when the key holds another type, so each key
        // must be written by one setter overload only.
        return pref.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun setPreference(context: Context, key: String?, value: Int) {
        getSharedPrefrenceInstance(context).edit().putInt(key, value).commit()
    }

    @JvmStatic
    fun getPreference(mContext: Context, key: String?, defaultValue: Int): Int {
        val pref = mContext.getSharedPreferences(Common.appName, Context.MODE_PRIVATE)
        return pref.getInt(key, defaultValue)
    }

    /** A short buzz for a touch on a lock screen, when Settings' Vibrate on Touch is on. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun vibrateOnTouch(context: Context) {
        // An absent key reads as false, so there is no buzz until the flag is saved; the buzz
        // lasts 30 ms.
        if (getPreference(context, "is_vibrateMode", false)) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(30)
        }
    }
}
