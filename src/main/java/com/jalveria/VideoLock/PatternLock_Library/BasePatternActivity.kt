/*
 * Serves as a base screen for pattern entry. Before the pattern layout is inflated, onCreate
 * decides whether to cover the screen with a full-screen decoy dialog. The decoy shows only when
 * the fake-screen preference is on, a stored fs_type is present and Common.is_fake_screen_needed
 * is false, and that flag is cleared on each create. Each decoy variant can be dismissed by
 * holding one view for 1500 ms, tracked through the shared isLongPress flag, while its buttons or
 * Back finish the activity. Subclasses use the post/remove helpers to clear a drawn pattern one
 * second later.
 */
package com.jalveria.VideoLock.PatternLock_Library

import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.Util

import me.zhanghai.android.patternlock.PatternView
import pl.droidsonroids.gif.GifImageView

open class BasePatternActivity : AppCompatActivity() {
    /**
     * Posted on the pattern view by postClearPatternRunnable; it dereferences mPatternView, so it
     * must not run before initUI has looked the view up.
     */
    private val clearPatternRunnable = Runnable { mPatternView!!.clearPattern() }
    protected var mMessageText: TextView? = null
    protected var mPatternView: PatternView? = null
    protected var toolbar: Toolbar? = null

    /**
     * Holds the decoy dialog built by show_fake_alert; the delayed long-press callbacks and the
     * key listener dismiss it through this field.
     */
    var fake_alert: AlertDialog? = null

    var mWidthPixels = 0
    var mHeightPixels = 0
    var pattern_logo: ImageView? = null
    var app_name: TextView? = null
    /**
     * Shared by all three decoy touch listeners: ACTION_DOWN sets it and ACTION_UP clears it, so a
     * delayed check dismisses only if the finger is still down after longClickDuration.
     */
    private var isLongPress = false
    /**
     * Set only by beforeOnCreate when the user arrives from changing the password, in which case
     * the decoy is skipped once.
     */
    var block_fake_alert = false
    private val longClickDuration = 1500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        beforeOnCreate()
        setContentView(R.layout.pl_base_pattern_activity)
        initUI()
        // block_fake_alert can only be set by beforeOnCreate, and it is reset here before actionUI.
        if (block_fake_alert) {
            block_fake_alert = false
        }
        actionUI()
    }

    /**
     * Runs before setContentView. Example: with is_fake_screen_on true, fs_type "Force close",
     * from_change_pswd false and the Common flag false, the decoy shows. If from_change_pswd were
     * true instead, that preference is reset to false and the decoy is skipped for this launch
     * only.
     */
    private fun beforeOnCreate() {
        if (!Common.is_fake_screen_needed && Util.getPreference(
                applicationContext,
                "is_fake_screen_on",
                false
            ) && Util.getPreference(applicationContext, "fs_type", "") != ""
        ) {
            if (Util.getPreference(applicationContext, "from_change_pswd", false)) {
                block_fake_alert = true
                Util.setPreference(applicationContext, "from_change_pswd", false)
            } else {
                show_fake_alert()
            }
        }
        // Cleared on every create, whether or not a decoy was considered.
        Common.is_fake_screen_needed = false
    }

    private fun initUI() {
        mMessageText = findViewById(R.id.pl_message_text)
        mPatternView = findViewById(R.id.pl_pattern)
        toolbar = findViewById(R.id.toolbar)
        pattern_logo = findViewById(R.id.pattern_img)
        app_name = findViewById(R.id.app_name)
    }

    private fun actionUI() {}
    /**
     * Starts from getMetrics, then overwrites both values with Display.getRealSize, looked up by
     * reflection. If that lookup or call throws, the getMetrics values stay.
     */
    private fun setRealDeviceSizeInPixels() {
        val windowManager = windowManager

        val display = windowManager.defaultDisplay

        // initiate mDisplayMetrics to get screen density and other attributes
        val mDisplayMetrics = DisplayMetrics()
        display.getMetrics(mDisplayMetrics)

        mWidthPixels = mDisplayMetrics.widthPixels
        mHeightPixels = mDisplayMetrics.heightPixels

        // includes window decorations (statusbar bar/menu bar)
        try {
            val realSize = Point()
            Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
            mWidthPixels = realSize.x
            mHeightPixels = realSize.y
        } catch (ignored: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun show_fake_alert() {
        val alertDialog = AlertDialog.Builder(
            this@BasePatternActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.fake_screen_alert, null)
        val alert_close_layout =
            dialogView.findViewById<RelativeLayout>(R.id.fake_close_layout)
        val alert_bug_layout = dialogView.findViewById<RelativeLayout>(R.id.fake_bug_layout)
        val alert_wait_layout =
            dialogView.findViewById<RelativeLayout>(R.id.fake_wait_layout)
        val window = this.window
        // These attributes belong to the activity window, not the dialog; both dimensions are set
        // to MATCH_PARENT.
        val layoutParams = window.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        // Only the three exact strings below select a layout; any other stored value hides all
        // three layouts.
        val fs_type = Util.getPreference(applicationContext, "fs_type", "")
        if (fs_type != null) {
            when (fs_type) {
                "Virus Warning" -> {
                    alert_bug_layout.visibility = View.VISIBLE
                    alert_close_layout.visibility = View.GONE
                    alert_wait_layout.visibility = View.GONE
                    val fake_bug_ok =
                        dialogView.findViewById<Button>(R.id.fake_bug_ok)
                    val fake_bug = dialogView.findViewById<ImageView>(R.id.fake_bug)
                    // OK shows a stop message and finishes the activity.
                    fake_bug_ok.setOnClickListener { v: View? ->
                        Toast.makeText(
                            applicationContext,
                            "Application stopped",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                    // Returning true makes this view consume the whole gesture. The dismiss check
                    // is posted 1500 ms after ACTION_DOWN and fires only if ACTION_UP has not
                    // cleared isLongPress by then. Example: a press at 0 ms and a lift at 900 ms
                    // mean the callback at 1500 ms sees false and does nothing.
                    fake_bug.setOnTouchListener { v: View?, event: MotionEvent ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            isLongPress = true
                            Handler().postDelayed({
                                if (isLongPress) {
                                    fake_alert!!.dismiss()
                                }
                            }, longClickDuration.toLong())
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            isLongPress = false
                        }
                        true
                    }
                }
                "Force close" -> {
                    alert_close_layout.visibility = View.VISIBLE
                    alert_bug_layout.visibility = View.GONE
                    alert_wait_layout.visibility = View.GONE
                    val fake_close = dialogView.findViewById<Button>(R.id.fake_close)
                    val fake_report = dialogView.findViewById<Button>(R.id.fake_report)
                    fake_close.setOnClickListener { v: View? ->
                        Toast.makeText(
                            applicationContext,
                            "Reported successfully",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                    // Same 1500 ms hold-to-dismiss as the bug image. This listener leaves the touch
                    // unconsumed, so a short tap still reaches the click listener below.
                    fake_close.setOnTouchListener { v: View?, event: MotionEvent ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            isLongPress = true
                            Handler().postDelayed({
                                if (isLongPress) {
                                    fake_alert!!.dismiss()
                                }
                            }, longClickDuration.toLong())
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            isLongPress = false
                        }
                        false
                    }
                    fake_close.setOnClickListener { v: View? ->
                        fake_alert!!.dismiss()
                        finish()
                    }
                    // Report finishes the activity directly, without dismissing the dialog first.
                    fake_report.setOnClickListener { v: View? -> finish() }
                }
                "Waiting screen" -> {
                    alert_wait_layout.visibility = View.VISIBLE
                    alert_close_layout.visibility = View.GONE
                    alert_bug_layout.visibility = View.GONE
                    val fake_wait = dialogView.findViewById<GifImageView>(R.id.fake_wait)
                    // The animated wait screen has no buttons, so holding this image for 1500 ms
                    // is the only way out besides Back.
                    fake_wait.setOnTouchListener { v: View?, event: MotionEvent ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            isLongPress = true
                            Handler().postDelayed({
                                if (isLongPress) {
                                    fake_alert!!.dismiss()
                                }
                            }, longClickDuration.toLong())
                        } else if (event.action == MotionEvent.ACTION_UP) {
                            isLongPress = false
                        }
                        true
                    }
                }
                else -> {
                    alert_bug_layout.visibility = View.GONE
                    alert_close_layout.visibility = View.GONE
                    alert_wait_layout.visibility = View.GONE
                }
            }
        } else {
            // Reached when the preference returns null; the decoy then shows with all three
            // layouts hidden.
            alert_bug_layout.visibility = View.GONE
            alert_close_layout.visibility = View.GONE
            alert_wait_layout.visibility = View.GONE
        }
        // Built after the chosen layout's listeners are wired. Those listeners read fake_alert
        // only when they fire, so they see this instance.
        fake_alert = alertDialog.create()
        // A transparent window background leaves only the inflated layout visible.
        fake_alert!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        fake_alert!!.setCanceledOnTouchOutside(false) // prevent dismissing when touching outside
        fake_alert!!.setCancelable(false) // prevent dismissing with back button
        // Returning true for every key stops the dialog from handling any of them. Back closes the
        // dialog and the whole activity with it.
        fake_alert!!.setOnKeyListener { arg0: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Close the activity when the back-button is pressed.
                fake_alert!!.dismiss()
                finish()
            }
            true
        }
        fake_alert!!.show()
        // As the dialog's whole content, not an AlertDialog panel that shrinks to it, the decoy covers the screen.
        fake_alert!!.setContentView(dialogView)
    }

    /**
     * Has no effect when no clear is pending.
     */
    protected fun removeClearPatternRunnable() {
        mPatternView!!.removeCallbacks(clearPatternRunnable)
    }

    /**
     * Removing any pending clear first makes repeated calls restart the one-second timer instead
     * of stacking. Example: calls at 0 and 600 ms clear the pattern once, at 1600 ms.
     */
    protected fun postClearPatternRunnable() {
        removeClearPatternRunnable()
        mPatternView!!.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI.toLong())
    }

    companion object {
        /**
         * Delay in milliseconds between a postClearPatternRunnable call and the pattern being
         * cleared.
         */
        private const val CLEAR_PATTERN_DELAY_MILLI: Int = 1000
    }
}
