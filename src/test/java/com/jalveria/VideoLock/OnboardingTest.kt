package com.jalveria.VideoLock

import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.jalveria.VideoLock.support.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun host() {
        Host.prepare()
    }

    /** WelcomePage's start button, a PIN chosen on the keypad, then its confirmation. */
    private fun choose(pin: String, confirmation: String): CheckPassword {
        val welcome = Robolectric.buildActivity(WelcomePage::class.java).setup().get()
        welcome.findViewById<Button>(R.id.welcome_start_to_use).performClick()
        val choose = Host.next(welcome) as CheckPassword
        Host.keys(choose, pin)
        val confirm = Host.next(choose) as CheckPassword
        Host.keys(confirm, confirmation)
        return confirm
    }

    private fun toEmail(): RevoceryEmail {
        val confirm = choose("1234", "1234")
        val permission = Host.next(confirm) as PermissionActivity
        permission.findViewById<Button>(R.id.getPermission_Btn).performClick()
        return Host.next(permission) as RevoceryEmail
    }

    private fun save(screen: RevoceryEmail, email: String): TextInputLayout {
        val input = screen.findViewById<TextInputLayout>(R.id.input_email_id)
        input.editText!!.setText(email)
        screen.findViewById<Button>(R.id.email_save_btn).performClick()
        return input
    }

    @Test
    fun chosenPinAndEmailLeadToHome() {
        val email = toEmail()
        save(email, "user@example.com")
        assertTrue(Host.next(email) is MainFragment)
        assertEquals("1234", Util.getPreference(Host.app, "user_pswd", ""))
        assertEquals("user@example.com", Util.getPreference(Host.app, "user_email", ""))
    }

    @Test
    fun differentConfirmationIsRefused() {
        val confirm = choose("1234", "4321")
        assertEquals("Invalid Password", confirm.findViewById<TextView>(R.id.pswd_txt_tv).text.toString())
        assertNull(shadowOf(confirm).nextStartedActivity)
        assertEquals("", Util.getPreference(Host.app, "user_pswd", ""))
    }

    @Test
    fun emptyOrMalformedEmailStays() {
        val email = toEmail()
        assertEquals("Field can't be  Empty", save(email, "").error)
        assertEquals("Enter valid Email", save(email, "user@").error)
        assertNull(shadowOf(email).nextStartedActivity)
        assertEquals("", Util.getPreference(Host.app, "user_email", ""))
    }
}
