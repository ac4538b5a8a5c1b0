package com.jalveria.VideoLock

import android.app.Activity
import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.host.MailServer
import com.jalveria.VideoLock.support.Util
import me.zhanghai.android.patternlock.PatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    private val email = "jonathan@example.com"
    private val pattern = listOf(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 1))

    @Before
    fun host() {
        Host.prepare()
        MailServer.outbox.listFiles()?.forEach { it.delete() }
        // As onboarding leaves them: a PIN and a recovery email.
        Util.setPreference(Host.app, "user_pswd", "1234")
        Util.setPreference(Host.app, "user_email", email)
    }

    /** What SetPatternActivity stores once a pattern is confirmed. */
    private fun storePattern() {
        PatternLockUtils.setPattern(pattern, Host.app)
        Util.setPreference(Host.app, "is_patternLock", true)
        Util.setPreference(Host.app, "is_patternDrawn", true)
    }

    private fun launch(): Activity = Host.next(Robolectric.buildActivity(WelcomePage::class.java).setup().get())

    /** A finger drawn across [cells] of the pattern screen's PatternView. */
    private fun draw(screen: Activity, cells: List<PatternView.Cell>) {
        val view = screen.findViewById<PatternView>(R.id.pl_pattern)
        val w = (view.width - view.paddingLeft - view.paddingRight) / 3f
        val h = (view.height - view.paddingTop - view.paddingBottom) / 3f
        fun touch(action: Int, cell: PatternView.Cell) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            view.paddingLeft + (cell.column + 0.5f) * w, view.paddingTop + (cell.row + 0.5f) * h, 0))
        touch(MotionEvent.ACTION_DOWN, cells.first())
        cells.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, cells.last())
        Host.idle()
    }

    /** Picks [id] from the screen's toolbar overflow menu, which must show it. */
    private fun menu(screen: Activity, id: Int) {
        Host.idle()
        val items = screen.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(items.findItem(id).isVisible)
        items.performIdentifierAction(id, 0)
        Host.idle()
    }

    /** Forgot password from [screen]'s menu: the dialog's message, then Send and the toast it brings. */
    private fun forgot(screen: Activity): Pair<String, String> {
        menu(screen, R.id.menuForgot)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            Host.idle()
        }
        return message to ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pinOpensHomeWrongPinStaysAndBackspaceDeletes() {
        val lock = launch() as Lockscreen
        val field = lock.findViewById<EditText>(R.id.pswd)
        Host.keys(lock, "1299")
        assertEquals(lock.getString(R.string.invalid_pswd), lock.findViewById<TextView>(R.id.enter_pswd_tv).text.toString())
        assertEquals("", field.text.toString())
        assertNull(shadowOf(lock).nextStartedActivity)
        Host.keys(lock, "129⌫")
        assertEquals("12", field.text.toString())
        Host.keys(lock, "34")
        assertTrue(Host.next(lock) is MainFragment)
    }

    @Test
    fun patternOpensHomeInStealthAndAnotherPatternStays() {
        storePattern()
        assertTrue(Robolectric.buildActivity(Lockscreen::class.java).setup().get().let { Host.next(it) } is PatternLockActivity)
        val screen = launch() as PatternLockActivity
        assertTrue(screen.findViewById<PatternView>(R.id.pl_pattern).isInStealthMode)
        draw(screen, pattern.reversed())
        assertEquals(screen.getString(R.string.pl_wrong_pattern), screen.findViewById<TextView>(R.id.pl_message_text).text.toString())
        assertNull(shadowOf(screen).nextStartedActivity)
        draw(screen, pattern)
        assertTrue(Host.next(screen) is MainFragment)
    }

    @Test
    fun menuSwitchesBetweenPatternAndPin() {
        storePattern()
        val pattern = launch() as PatternLockActivity
        menu(pattern, R.id.menuPinType)
        val lock = Host.next(pattern) as Lockscreen
        assertTrue(lock.intent.getBooleanExtra("from_pattern", false))
        assertNull(shadowOf(lock).nextStartedActivity)
        assertFalse(lock.isFinishing)
        menu(lock, R.id.menuPinType)
        assertTrue(Host.next(lock) is PatternLockActivity)
    }

    @Test
    fun forgotPinMailsTheStoredPasswordButNotToAMalformedAddress() {
        val lock = launch() as Lockscreen
        val (message, status) = forgot(lock)
        assertEquals("Do you want to send password to jo*****n@example.com ?", message)
        assertEquals("Password sent to $email", status)
        val mail = MailServer.outbox.listFiles()!!.single().readText()
        assertTrue(mail.startsWith("To: $email\n") && mail.contains("password is 1234"))

        Util.setPreference(Host.app, "user_email", "jonathan@")
        ShadowToast.reset()
        assertEquals("Error: invalid email address jonathan@", forgot(lock).second)
        assertEquals(1, MailServer.outbox.listFiles()!!.size)
    }

    @Test
    fun forgotPatternMailsThePasswordAndFallsBackToPin() {
        storePattern()
        val screen = launch() as PatternLockActivity
        assertEquals("Do you want to send password to jo*****n@example.com ?" to "Password sent to $email", forgot(screen))
        assertTrue(MailServer.outbox.listFiles()!!.single().readText().contains("password is 1234"))
        assertFalse(Util.getPreference(Host.app, "is_patternLock", true))
        val lock = Host.next(screen) as Lockscreen
        assertNull(shadowOf(lock).nextStartedActivity)
    }
}
