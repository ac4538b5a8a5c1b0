/*
 * Tracks whether the screen is on in a process-wide flag that screen-off and screen-on broadcasts
 * update.
 */
package com.jalveria.VideoLock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenOnOffReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Starts as true. Any other action leaves it unchanged.
         */
        var wasScreenOn = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            wasScreenOn = false
        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            wasScreenOn = true
        }
    }
}
