/*
 * Runs a two-stage setup on the base activity's message text and PatternView. A first drawing of
 * at least MIN_PATTERN_SIZE cells is remembered as a string, and the screen moves to the confirm
 * stage. A second drawing whose string matches is stored through PatternLockUtils; the app then
 * sets both pattern flags, opens Settings and finishes. A drawing that is too short, or a
 * confirmation that does not match, shows the wrong state and posts a clear, and the screen stays
 * in its current stage.
 */
package com.jalveria.VideoLock.pattern_lock

import android.content.Intent
import android.os.Bundle

import com.jalveria.VideoLock.PatternLock_Library.BasePatternActivity
import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.Settings
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.support.Util

import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView

/**
 * The pattern is drawn once, then again to confirm. Only a matching second drawing is stored.
 */
class SetPatternActivity : BasePatternActivity(), PatternView.OnPatternListener {

    /**
     * Once set, this flag is never reset, so a mismatched confirmation keeps checking against the
     * same first drawing.
     */
    private var isConfirmStage = false
    private var firstPattern: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMessageText!!.setText(R.string.pl_draw_pattern)
        mPatternView!!.setOnPatternListener(this)
    }

    override fun onPatternStart() {
        removeClearPatternRunnable()
        mMessageText!!.setText(R.string.pl_recording_pattern)
        mPatternView!!.displayMode = PatternView.DisplayMode.Correct
    }

    override fun onPatternCellAdded(pattern: List<PatternView.Cell>) {}

    override fun onPatternDetected(pattern: List<PatternView.Cell>) {
        if (!isConfirmStage) {
            // With MIN_PATTERN_SIZE at 4, a three-cell first drawing is rejected and the first
            // stage repeats, while a four-cell drawing is accepted.
            if (pattern.size < MIN_PATTERN_SIZE) {
                showWrong(getString(R.string.pl_pattern_too_short, MIN_PATTERN_SIZE))
            } else {
                // Cells have no equals, so the first drawing is kept in the library's string form.
                firstPattern = PatternUtils.patternToString(pattern)
                isConfirmStage = true
                mMessageText!!.setText(R.string.pl_confirm_pattern)
                postClearPatternRunnable()
            }
        } else if (PatternUtils.patternToString(pattern) == firstPattern) {
            mMessageText!!.setText(R.string.pl_pattern_confirmed)
            // What is stored is PatternLockUtils' SHA-1 form. The firstPattern string serves only
            // for the comparison above.
            PatternLockUtils.setPattern(pattern, this)
            Util.setPreference(applicationContext, "is_patternLock", true)
            Util.setPreference(applicationContext, "is_patternDrawn", true)
            startActivity(Intent(applicationContext, Settings::class.java))
            finish()
        } else {
            showWrong(getString(R.string.pl_wrong_pattern))
        }
    }

    override fun onPatternCleared() {
        removeClearPatternRunnable()
    }

    private fun showWrong(message: String) {
        mMessageText!!.text = message
        mPatternView!!.displayMode = PatternView.DisplayMode.Wrong
        postClearPatternRunnable()
    }

    companion object {
        private const val MIN_PATTERN_SIZE = 4
    }
}
