/*
 * Drives the lock screens through Robolectric. Each test starts from a host that has a stored PIN,
 * a recovery email and an emptied mail outbox. It launches the welcome activity and follows the
 * activity that one starts. The tests cover the PIN keypad, the pattern view, the toolbar menu
 * that switches between the two, vibration on touch and the forgot-password dialog. Results are
 * checked through started activities, view text, shadow toasts and the files left in the mail
 * outbox. The helpers menu and forgot let every test share one path for a menu pick and for the
 * dialog round trip.
 */
package com.jalveria.VideoLock

import android.app.Activity
import android.content.DialogInterface
import android.os.Vibrator
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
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
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    private val email = "jonathan@example.com"
    /**
     * Four cells with no symmetry, so reversed() gives a different pattern, which the
     * wrong-pattern case draws.
     */
    private val pattern = Host.cells(0, 1, 2, 4)

    @Before
    fun host() {
        Host.prepare()
        // Emptying the outbox before each test lets the forgot tests expect exactly one mail file
        // through single().
        MailServer.outbox.listFiles()?.forEach { it.delete() }
        // As onboarding leaves them: a PIN and a recovery email.
        Util.setPreference(Host.app, "user_pswd", "1234")
        Util.setPreference(Host.app, "user_email", email)
    }

    /**
     * The tests cast the screen that WelcomePage starts to Lockscreen, or to PatternLockActivity
     * after Host.patternChosen.
     */
    private fun launch(): Activity = Host.next(Robolectric.buildActivity(WelcomePage::class.java).setup().get())

    /** Picks [id] from the screen's toolbar overflow menu, which must show it. */
    private fun menu(screen: Activity, id: Int) {
        // Idling first lets the toolbar's menu be ready before findItem runs; an id missing from
        // the menu fails at the isVisible call.
        Host.idle()
        val items = screen.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(items.findItem(id).isVisible)
        items.performIdentifierAction(id, 0)
        // Idling again runs whatever the menu action posted, such as starting an activity or
        // showing a dialog.
        Host.idle()
    }

    /** Forgot password from [screen]'s menu: the dialog's message, then Send and the toast it brings. */
    private fun forgot(screen: Activity): Pair<String, String> {
        menu(screen, R.id.menuForgot)
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast is not read straight after the click: Host.until waits for it, so the helper
        // still works if sending completes later.
        Host.until { ShadowToast.shownToastCount() > 0 }
        return message to ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pinOpensHomeWrongPinStaysAndBackspaceDeletes() {
        // The keypad's texts come in reading order: digits 1 to 9, then backspace and 0 on the
        // bottom row.
        val lock = launch() as Lockscreen
        // The right key is blank: it submits nothing.
        assertEquals((1..9).map { "$it" } + listOf("⌫", "0"), Host.texts(lock.findViewById(R.id.numberKeyboard)))
        val field = lock.findViewById<EditText>(R.id.pswd)
        // Four digits that do not match the stored 1234 show the error text, clear the field and
        // start no activity.
        Host.keys(lock, "1299")
        assertEquals(lock.getString(R.string.invalid_pswd), lock.findViewById<TextView>(R.id.enter_pswd_tv).text.toString())
        assertEquals("", field.text.toString())
        assertNull(shadowOf(lock).nextStartedActivity)
        // Backspace drops the last digit, so 129⌫ leaves 12, and the following 34 completes 1234,
        // which opens MainFragment.
        Host.keys(lock, "129⌫")
        assertEquals("12", field.text.toString())
        Host.keys(lock, "34")
        assertTrue(Host.next(lock) is MainFragment)
    }

    @Test
    fun patternOpensHomeInStealthAndAnotherPatternStays() {
        Host.patternChosen(pattern)
        // With a pattern stored, even a Lockscreen built directly hands off to the pattern screen.
        assertTrue(Robolectric.buildActivity(Lockscreen::class.java).setup().get().let { Host.next(it) } is PatternLockActivity)
        val screen = launch() as PatternLockActivity
        // In stealth mode the path being drawn stays hidden.
        assertTrue(screen.findViewById<PatternView>(R.id.pl_pattern).isInStealthMode)
        // The reversed order uses the same cells but is a different pattern, so it is rejected
        // with the wrong-pattern message.
        Host.draw(screen, pattern.reversed())
        assertEquals(screen.getString(R.string.pl_wrong_pattern), screen.findViewById<TextView>(R.id.pl_message_text).text.toString())
        assertNull(shadowOf(screen).nextStartedActivity)
        Host.draw(screen, pattern)
        assertTrue(Host.next(screen) is MainFragment)
    }

    @Test
    fun vibrateOnTouchBuzzesForKeysAndPatternCellsOnlyWhenOn() {
        val vibrator = shadowOf(Host.app.getSystemService(Vibrator::class.java))
        // Each pass checks both lock types, first with vibration off and then on; isVibrating must
        // match the setting.
        for (on in listOf(false, true)) {
            Util.setPreference(Host.app, "is_vibrateMode", on)
            // Turning off is_patternLock makes the first launch show the PIN pad, even on the
            // second pass after a pattern was chosen.
            Util.setPreference(Host.app, "is_patternLock", false)
            Host.keys(launch(), "9")
            assertEquals(on, vibrator.isVibrating)
            // Resetting clears the shadow's vibrating state, so the pattern check that follows
            // cannot pass on the buzz from the key press.
            ShadowVibrator.reset()
            Host.patternChosen(pattern)
            Host.draw(launch(), pattern)
            assertEquals(on, vibrator.isVibrating)
            ShadowVibrator.reset()
        }
    }

    @Test
    fun menuSwitchesBetweenPatternAndPin() {
        Host.patternChosen(pattern)
        val pattern = launch() as PatternLockActivity
        menu(pattern, R.id.menuPinType)
        val lock = Host.next(pattern) as Lockscreen
        // The PIN screen opened from the pattern menu carries from_pattern and stays put. Without
        // that flag, a stored pattern forwards Lockscreen on to the pattern screen.
        assertTrue(lock.intent.getBooleanExtra("from_pattern", false))
        assertNull(shadowOf(lock).nextStartedActivity)
        assertFalse(lock.isFinishing)
        // The same menu item on the PIN screen leads back to the pattern screen.
        menu(lock, R.id.menuPinType)
        assertTrue(Host.next(lock) is PatternLockActivity)
    }

    @Test
    fun forgotPinMailsTheStoredPassword() {
        val lock = launch() as Lockscreen
        val (message, status) = forgot(lock)
        // The dialog shows the recovery address masked, while the toast gives it in full.
        assertEquals("Do you want to send password to jo*****n@example.com ?", message)
        assertEquals("Password sent to $email", status)
        // Exactly one file lands in the outbox; it must start with a To line for the stored
        // address and carry the PIN.
        val mail = MailServer.outbox.listFiles()!!.single().readText()
        assertTrue(mail.startsWith("To: $email\n") && mail.contains("password is 1234"))
    }

    @Test
    fun forgotPatternMailsThePasswordAndFallsBackToPin() {
        Host.patternChosen(pattern)
        val screen = launch() as PatternLockActivity
        assertEquals("Do you want to send password to jo*****n@example.com ?" to "Password sent to $email", forgot(screen))
        assertTrue(MailServer.outbox.listFiles()!!.single().readText().contains("password is 1234"))
        // Passing true as the default means a missing preference fails this check too. After the
        // mail, the pattern lock must be off, so the screen started next is the PIN screen.
        assertFalse(Util.getPreference(Host.app, "is_patternLock", true))
        val lock = Host.next(screen) as Lockscreen
        assertNull(shadowOf(lock).nextStartedActivity)
    }
}
