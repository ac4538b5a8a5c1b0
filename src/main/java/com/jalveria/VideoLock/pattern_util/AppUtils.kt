package com.jalveria.VideoLock.pattern_util

import android.app.Activity

import com.jalveria.VideoLock.R

object AppUtils {
    /**
     * Both must be called before setContentView, so the theme applies to the inflated views.
     */
    @JvmStatic
    fun Apptheme(activity: Activity) {
        activity.setTheme(R.style.AppTheme)
    }

    @JvmStatic
    fun AppthemeBlue(activity: Activity) {
        activity.setTheme(R.style.AppThemeBlue)
    }
}
