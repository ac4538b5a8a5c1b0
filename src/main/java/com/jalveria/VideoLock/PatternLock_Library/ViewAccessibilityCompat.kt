package com.jalveria.VideoLock.PatternLock_Library

import android.view.View

/**
 * Announces a pattern screen's message to accessibility services (the library's own helper is not
 * public).
 */
object ViewAccessibilityCompat {
    @JvmStatic
    fun announceForAccessibility(view: View, text: CharSequence) {
        view.announceForAccessibility(text)
    }
}
