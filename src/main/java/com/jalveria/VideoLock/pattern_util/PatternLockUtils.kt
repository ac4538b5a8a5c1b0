package com.jalveria.VideoLock.pattern_util

import android.content.Context

import com.jalveria.VideoLock.support.Util

import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView

/**
 * The pattern is kept in the app's preferences as the SHA-1 string of its cells, never as the
 * cells themselves.
 */
object PatternLockUtils {
    private const val KEY_PATTERN_SHA1 = "pattern_sha1"

    @JvmStatic
    fun setPattern(pattern: List<PatternView.Cell>, context: Context) {
        Util.setPreference(context, KEY_PATTERN_SHA1, PatternUtils.patternToSha1String(pattern))
    }

    @JvmStatic
    fun hasPattern(context: Context): Boolean {
        return !Util.getPreference(context, KEY_PATTERN_SHA1, "").isNullOrEmpty()
    }

    @JvmStatic
    fun isPatternCorrect(pattern: List<PatternView.Cell>, context: Context): Boolean {
        return PatternUtils.patternToSha1String(pattern) == Util.getPreference(context, KEY_PATTERN_SHA1, "")
    }
}
