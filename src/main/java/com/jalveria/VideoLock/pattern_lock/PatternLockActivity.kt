package com.jalveria.VideoLock.pattern_lock

import com.jalveria.VideoLock.PatternLock_Library.ConfirmPatternActivity
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.support.Util

import me.zhanghai.android.patternlock.PatternView

class PatternLockActivity : ConfirmPatternActivity() {

    // The "is_pattern_visible" setting defaults to false, so the drawn path is hidden unless the
    // user turns it on.
    override val isStealthModeEnabled: Boolean
        get() = !Util.getPreference(applicationContext, "is_pattern_visible", false)

    override fun isPatternCorrect(pattern: List<PatternView.Cell>): Boolean {
        return PatternLockUtils.isPatternCorrect(pattern, this)
    }
}
