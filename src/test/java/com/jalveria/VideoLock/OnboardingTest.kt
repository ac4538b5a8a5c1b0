/*
 * Drives the first-run flow under Robolectric: WelcomePage's start button, choosing and confirming
 * a PIN, the storage-permission screen and the recovery email. It checks what reaches the
 * preferences read through Util. The private helpers build on one another. choose returns the
 * confirmation screen, toPermission continues from it with matching PINs, toEmail presses the
 * permission button, and save fills and submits the email field. Each refusal case asserts both
 * that no next activity was started and that the preference still reads empty.
 */
package com.jalveria.VideoLock

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.jalveria.VideoLock.support.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun host() {
        // Runs before each test; the later checks that a preference still reads "" depend on it
        // not having been written before the test starts.
        Host.prepare()
    }

    /** WelcomePage's start button, a PIN chosen on the keypad, then its confirmation. */
    private fun choose(pin: String, confirmation: String): CheckPassword {
        // setup() takes the activity through create, start and resume, so its views exist and the
        // click below can be performed.
        val welcome = Robolectric.buildActivity(WelcomePage::class.java).setup().get()
        welcome.findViewById<Button>(R.id.welcome_start_to_use).performClick()
        // The cast fails the test at once if the start button opens any other screen; the same
        // CheckPassword type serves both for choosing and for confirming.
        val choose = Host.next(welcome) as CheckPassword
        Host.keys(choose, pin)
        val confirm = Host.next(choose) as CheckPassword
        Host.keys(confirm, confirmation)
        return confirm
    }

    /**
     * Both entries match, so the confirmation screen moves on, and the cast pins that the next
     * screen is PermissionActivity.
     */
    private fun toPermission() = Host.next(choose("1234", "1234")) as PermissionActivity

    private fun toEmail(): RevoceryEmail {
        val permission = toPermission()
        // The cast below requires this click to start RevoceryEmail directly under the test's
        // default environment.
        permission.findViewById<Button>(R.id.getPermission_Btn).performClick()
        return Host.next(permission) as RevoceryEmail
    }

    /**
     * Returns the layout rather than the text, so callers can read the error it shows after the
     * click.
     */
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
        // Both values are read back with "" as the default, so an unsaved key makes these
        // comparisons fail rather than throw.
        assertTrue(Host.next(email) is MainFragment)
        assertEquals("1234", Util.getPreference(Host.app, "user_pswd", ""))
        assertEquals("user@example.com", Util.getPreference(Host.app, "user_email", ""))
    }

    @Test
    fun differentConfirmationIsRefused() {
        val confirm = choose("1234", "4321")
        // A mismatch, 1234 then 4321, must keep the user on the confirmation screen, with no
        // activity started and no PIN stored.
        assertEquals("Invalid Password", confirm.findViewById<TextView>(R.id.pswd_txt_tv).text.toString())
        assertNull(shadowOf(confirm).nextStartedActivity)
        assertEquals("", Util.getPreference(Host.app, "user_pswd", ""))
    }

    @Test
    fun emptyOrMalformedEmailStays() {
        val email = toEmail()
        // The same screen is reused for both attempts, so each error is read right after its own
        // click, and the final null check covers both clicks.
        assertEquals("Field can't be  Empty", save(email, "").error)
        assertEquals("Enter valid Email", save(email, "user@").error)
        assertNull(shadowOf(email).nextStartedActivity)
        assertEquals("", Util.getPreference(Host.app, "user_email", ""))
    }

    /** The device reports [sdk] while [run] runs. */
    private fun onApi(sdk: Int, run: () -> Unit) {
        // Keeps the real level so the finally block can restore it even if run throws; otherwise
        // the rest of the test would still see the forced value.
        val real = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is changed by reflection, which allows one test
        // to switch levels midway.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try { run() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real) }
    }

    @Test
    fun storageAccessAsTheApiLevelGrantsIt() {
        val permission = toPermission()
        val button = permission.findViewById<Button>(R.id.getPermission_Btn)
        // From API 30, the write grant gives no broad access: all-files access is asked for.
        shadowOf(Host.app.getSystemService(AppOpsManager::class.java))
            .setMode(92, Process.myUid(), Host.app.packageName, AppOpsManager.MODE_ERRORED)
        // At level 30 with the operation errored, the click must show the dialog containing
        // permis_alert_on and start nothing.
        onApi(30) { button.performClick() }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.permis_alert_on).isShown)
        assertNull(shadowOf(permission).nextStartedActivity)

        // Below it, the write grant: asked again after a denial, not once the user chose not to be asked.
        shadowOf(Host.app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Back at 29 with the write permission denied, the click must request exactly
        // WRITE_EXTERNAL_STORAGE.
        onApi(29) { button.performClick() }
        val asked = shadowOf(permission).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        shadowOf(Host.app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // A denial while the rationale flag is true must lead to a fresh request, seen as a
        // request object different from the first.
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        val again = shadowOf(permission).lastRequestedPermission
        assertNotSame(asked, again)
        shadowOf(Host.app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        // With the flag false the denial is final: no new request is made, so the last request is
        // still the same object.
        permission.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied)
        assertSame(again, shadowOf(permission).lastRequestedPermission)
    }
}
