/*
 * Tests the Settings screen reached from MainFragment's drawer after unlocking with the PIN stored
 * in the @Before method, and the screens its rows open. unlock starts WelcomePage and enters 1234
 * on Lockscreen, and settings clicks the drawer row titled Settings. row, switch and open find a
 * RecyclerView row by adapter position, so every position in the tests follows the order checked
 * in the first test. Switch taps are verified through the boolean preferences read by flag.
 * Pattern and PIN changes are verified by starting WelcomePage again and seeing which lock screen
 * it leads to.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.app.Activity
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
import com.jalveria.VideoLock.pattern_lock.SetPatternActivity
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.support.Util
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow

/** Settings from MainFragment's drawer, and the screens it leads to. A tall screen shows all eight rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SettingsTest {

    @Before
    fun host() {
        // The stored PIN is what lets WelcomePage lead to Lockscreen, as the cast in unlock
        // requires.
        Host.prepare()
        // What the onboarding stores (OnboardingTest walks it): a PIN and a recovery email.
        Util.setPreference(Host.app, "user_pswd", "1234")
        Util.setPreference(Host.app, "user_email", "user@example.com")
    }

    /**
     * Reads a boolean preference with false as the default, so a key never written reads as off.
     */
    private fun flag(key: String) = Util.getPreference(Host.app, key, false)

    /** The next start: WelcomePage, then Lockscreen and the PIN, to MainFragment. */
    private fun unlock(): MainFragment {
        // The cast to Lockscreen relies on the PIN stored in host(); entering 1234 must then open
        // MainFragment.
        val lock = Host.next(Robolectric.buildActivity(WelcomePage::class.java).setup().get()) as Lockscreen
        Host.keys(lock, "1234")
        return Host.next(lock) as MainFragment
    }

    /** The drawer's "Settings" entry (the drawer's slide-in animation doesn't run under Robolectric). */
    private fun settings(home: MainFragment): Settings {
        // The entry is matched by its linear_top id and exact label, and first throws
        // NoSuchElementException if no drawer row reads Settings.
        Host.views(home.findViewById(R.id.left_drawer)).first {
            it.id == R.id.linear_top && it.findViewById<TextView>(R.id.textViewName).text.toString() == "Settings"
        }.performClick()
        return Host.next(home) as Settings
    }

    private fun row(screen: Settings, position: Int): View =
        screen.findViewById<RecyclerView>(R.id.list_item).findViewHolderForAdapterPosition(position)!!.itemView

    private fun switch(screen: Settings, position: Int) = row(screen, position).findViewById<Switch>(R.id.settings_lock)

    private fun open(screen: Settings, position: Int): Activity {
        // Rows open their screen through setting_parent_linear, not the switch; the started
        // activity is returned as a plain Activity for the caller to cast.
        row(screen, position).findViewById<View>(R.id.setting_parent_linear).performClick()
        return Host.next(screen)
    }

    /** The device's fingerprint reader (Robolectric's; none until a test fits one). */
    private fun fingerprints(): ShadowFingerprintManager =
        Shadow.extract(Host.app.getSystemService(FingerprintManager::class.java))

    private fun message(screen: Activity) = screen.findViewById<TextView>(R.id.pl_message_text).text.toString()

    @Test
    fun switchesAreStoredAndShownOnReopen() {
        // Hardware present with one enrolled finger, so the Fingerprint switch at position 3 can
        // be turned on.
        fingerprints().apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        val home = unlock()
        val screen = settings(home)
        assertEquals(
            listOf("Pattern Lock", "Vibrate on Touch", "Recycle Bin", "Fingerprint", "Show Pattern",
                "Change Password", "Recovery Email", "About Us"),
            (0 until 8).map { row(screen, it).findViewById<TextView>(R.id.title_setting).text.toString() }
        )
        (1..4).forEach { switch(screen, it).performClick() }
        // Positions 1 to 4 map to these keys in order; for example, the tap at position 2 must set
        // is_recycler.
        listOf("is_vibrateMode", "is_recycler", "is_fingerPrint", "is_pattern_visible").forEach { assertTrue(it, flag(it)) }

        // A new Settings screen from the same home shows the switches as stored: pattern lock
        // still off, the four tapped ones on.
        val again = settings(home)
        assertEquals(listOf(false, true, true, true, true), (0..4).map { switch(again, it).isChecked })
        // Tapping position 2 on the new screen turns is_recycler back off.
        switch(again, 2).performClick()
        assertFalse(flag("is_recycler"))
    }

    @Test
    fun fingerprintNeedsHardwarePermissionAndAFinger() {
        val home = unlock()
        // With no fingerprint hardware detected, the Fingerprint row's content is GONE.
        assertEquals(View.GONE, row(settings(home), 3).findViewById<View>(R.id.setting_parent_linear).visibility)

        val fingerprints = fingerprints()
        fingerprints.setIsHardwareDetected(true)
        val screen = settings(home)
        // With hardware but no enrolled finger, the tap shows the finger-required toast and the
        // switch stays unchecked.
        switch(screen, 3).performClick()
        assertEquals(Host.app.getString(R.string.atleast_one_finger_print_required), ShadowToast.getTextOfLatestToast())
        assertFalse(switch(screen, 3).isChecked)

        fingerprints.setDefaultFingerprints(1)
        // Now a finger is enrolled but USE_FINGERPRINT is denied, so the permission toast follows
        // and the preference stays false.
        shadowOf(Host.app).denyPermissions(Manifest.permission.USE_FINGERPRINT)
        switch(screen, 3).performClick()
        assertEquals(Host.app.getString(R.string.no_finger_print_permission), ShadowToast.getTextOfLatestToast())
        assertFalse(switch(screen, 3).isChecked)
        assertFalse(flag("is_fingerPrint"))
    }

    @Test
    fun patternDrawnTwiceLocksTheNextStart() {
        val screen = settings(unlock())
        // Turning pattern lock on doesn't set is_patternLock at once; it starts
        // SetPatternActivity, and the flag is set only once a pattern is stored.
        switch(screen, 0).performClick()
        assertFalse(flag("is_patternLock"))
        val set = Host.next(screen) as SetPatternActivity
        // The same four cells are drawn twice, as a first entry and a confirmation, before the
        // pattern is reported stored.
        Host.draw(set, Host.cells(0, 1, 2, 5))
        Host.draw(set, Host.cells(0, 1, 2, 5))
        assertTrue(PatternLockUtils.hasPattern(Host.app))
        assertTrue(flag("is_patternLock"))

        val back = Host.next(set) as Settings
        assertTrue(switch(back, 0).isChecked)
        // With a pattern stored, the switch toggles the flag on each tap: off, then on again.
        switch(back, 0).performClick()
        assertFalse(flag("is_patternLock"))
        switch(back, 0).performClick()
        assertTrue(flag("is_patternLock"))

        // With the flag on, the next start goes through PatternLockActivity instead of Lockscreen,
        // and the stored pattern opens MainFragment.
        val ask = Host.next(Robolectric.buildActivity(WelcomePage::class.java).setup().get()) as PatternLockActivity
        Host.draw(ask, Host.cells(0, 1, 2, 5))
        assertTrue(Host.next(ask) is MainFragment)
    }

    @Test
    fun shortOrDifferentPatternStoresNothing() {
        val screen = settings(unlock())
        switch(screen, 0).performClick()
        val set = Host.next(screen) as SetPatternActivity
        // Three cells are refused; the expected message is formatted with 4 as the minimum length.
        Host.draw(set, Host.cells(0, 1, 2))
        assertEquals(set.getString(R.string.pl_pattern_too_short, 4), message(set))
        Host.draw(set, Host.cells(0, 1, 2, 5))
        // A confirmation with other cells, 0, 3, 6 and 7, is refused with the wrong-pattern
        // message, and nothing is stored or started.
        Host.draw(set, Host.cells(0, 3, 6, 7))
        assertEquals(set.getString(R.string.pl_wrong_pattern), message(set))
        assertFalse(PatternLockUtils.hasPattern(Host.app))
        assertFalse(flag("is_patternLock"))
        assertNull(shadowOf(set).nextStartedActivity)
    }

    @Test
    fun newPinFromSettingsUnlocksAndTheOldOneDoesNot() {
        // Position 5 is Change Password; its PIN option reuses the choose-and-confirm
        // CheckPassword pair from onboarding.
        val change = open(settings(unlock()), 5) as ChangePassword
        change.findViewById<View>(R.id.changePswd_pin).performClick()
        val choose = Host.next(change) as CheckPassword
        Host.keys(choose, "5678")
        val confirm = Host.next(choose) as CheckPassword
        Host.keys(confirm, "5678")
        // After confirmation the flow returns to Settings, not to MainFragment.
        val back = Host.next(confirm) as Settings

        val lock = Host.next(Robolectric.buildActivity(WelcomePage::class.java).setup().get()) as Lockscreen
        // On the next start the old PIN is refused with Invalid Password and nothing is started;
        // the same Lockscreen then accepts 5678.
        Host.keys(lock, "1234")
        assertEquals("Invalid Password", lock.findViewById<TextView>(R.id.enter_pswd_tv).text.toString())
        assertNull(shadowOf(lock).nextStartedActivity)
        Host.keys(lock, "5678")
        assertTrue(Host.next(lock) is MainFragment)

        val again = open(back, 5) as ChangePassword
        // The pattern option on Change Password opens SetPatternActivity.
        again.findViewById<View>(R.id.changePswd_pattern_lock).performClick()
        assertTrue(Host.next(again) is SetPatternActivity)
    }

    @Test
    fun recoveryEmailFromSettingsShowsStoresAndReturns() {
        // Position 6 is Recovery Email; the field starts filled with the address stored in host().
        val email = open(settings(unlock()), 6) as RevoceryEmail
        val input = email.findViewById<TextInputLayout>(R.id.input_email_id)
        val save = email.findViewById<Button>(R.id.email_save_btn)
        assertEquals("user@example.com", input.editText!!.text.toString())

        input.editText!!.setText("new@example.com")
        // Reached from Settings, saving returns to Settings rather than going on to MainFragment
        // as in onboarding.
        save.performClick()
        assertTrue(Host.next(email) is Settings)
        assertEquals("new@example.com", Util.getPreference(Host.app, "user_email", ""))
    }
}
