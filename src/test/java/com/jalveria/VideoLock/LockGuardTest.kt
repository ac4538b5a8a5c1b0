/*
 * Robolectric tests of what guards the lock screens. Each lock screen is reached as the launcher
 * reaches it: WelcomePage is built and the activity it starts is followed. Setup leaves a PIN and
 * a recovery email; a pattern is added per case through Host.patternChosen, so each pin loop
 * checks the PIN screen first and the pattern screen second. Robolectric shadows supply the
 * fingerprint sensor, keyguard and front camera. The looper clock is advanced to run delayed work
 * and to time long presses.
 */
package com.jalveria.VideoLock

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.app.KeyguardManager
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.pattern_lock.PatternLockActivity
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** What guards the lock screens: fingerprint unlock, the break-in photo and the fake screen. */
@RunWith(RobolectricTestRunner::class)
class LockGuardTest {
    private val app get() = Host.app
    /**
     * In Host.cells' row-by-row numbering, cells 0, 1, 2, 5 are the top row left to right, then
     * the middle row's right cell. The wrong path shares only its last cell with this one.
     */
    private val pattern = Host.cells(0, 1, 2, 5)
    private val wrong = Host.cells(6, 7, 8, 5)

    @Before
    fun host() {
        Host.prepare()
        // As the onboarding leaves them: a PIN and a recovery email.
        Util.setPreference(app, "user_pswd", "1234")
        Util.setPreference(app, "user_email", "user@example.com")
    }

    /** The launcher, which forwards to the chosen lock screen. */
    private fun lockScreen(): Activity {
        val welcome = Robolectric.buildActivity(WelcomePage::class.java).setup().get()
        return Host.next(welcome)
    }

    /**
     * Moves the main looper's clock forward by millis and runs what falls due, unlike Host.idle,
     * which runs only what is already due.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val fingerprints: ShadowFingerprintManager get() = Shadow.extract(app.getSystemService(FingerprintManager::class.java))

    private fun device(hardware: Boolean) {
        // Sets one enrolled fingerprint, a secure keyguard and the app's fingerprint preference.
        // Only hardware detection differs between the two tests.
        fingerprints.apply {
            setIsHardwareDetected(hardware)
            setDefaultFingerprints(1)
        }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Util.setPreference(app, "is_fingerPrint", true)
    }

    @Test
    fun enrolledFingerOpensHomeFromBothLockScreens() {
        device(hardware = true)
        for (pin in listOf(true, false)) {
            // The first pass has only the PIN, so the launcher opens Lockscreen. The pattern is
            // chosen just before the second pass, which then opens PatternLockActivity.
            if (!pin) Host.patternChosen(pattern)
            val lock = lockScreen()
            assertEquals(if (pin) Lockscreen::class.java else PatternLockActivity::class.java, lock.javaClass)
            later(500)
            fingerprints.authenticationSucceeds()
            assertTrue(Host.next(lock) is MainFragment)
            assertTrue(lock.isFinishing)
        }
    }

    @Test
    fun deviceWithoutSensorSaysSo() {
        device(hardware = false)
        for (pin in listOf(true, false)) {
            if (!pin) Host.patternChosen(pattern)
            // Reset on each pass so the toast checked is the one this lock screen showed.
            ShadowToast.reset()
            lockScreen()
            later(500)
            assertEquals(app.getString(R.string.no_finger_print_device), ShadowToast.getTextOfLatestToast())
        }
    }

    private val photos get() = File(Common(app).DATA_PATH() + Common(app).CAMERA_SER_PATH())

    /**
     * Registers a front camera at id 0 and turns break-in photos on. The tests below show the
     * photo is taken on the count-th wrong entry.
     */
    private fun breakInOn(count: Int) {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        Util.setPreference(app, "is_breakin", true)
        Util.setPreference(app, "breakin_count", count)
    }

    /** Waits, bounded, for the break-in task's photo and its record, then runs what it posted. */
    private fun photo(): File {
        // CameraService.savePicture sets this flag last, after writing the file and the record, so
        // once it is true both exist.
        Host.until { Util.getPreference(app, "is_breakInAlert", false) }
        return photos.listFiles()!!.single()
    }

    @Test
    fun secondWrongPinPhotographsTheIntruderAndHomeShowsIt() {
        breakInOn(2)
        val lock = lockScreen()
        Host.keys(lock, "9999")
        // The sleep gives background photo work time to run, so the missing folder shows the first
        // wrong PIN took no photo.
        Thread.sleep(300)
        assertFalse(photos.exists())
        Host.keys(lock, "8888")
        val photo = photo()
        val record = QueryDB(app).getImageDetails("Break", "Break", "1", false).single()
        assertEquals(photo.path, record.org_img_file_url)
        // Robolectric's camera hands over no bytes: a real JPEG stands in for the shot.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo)

        Host.keys(lock, "1234")
        val home = Host.next(lock) as MainFragment
        // The popup shows the newest "Break" record, the photo above, once Glide has decoded it.
        val popup: Dialog = ShadowDialog.getLatestDialog()
        val image = popup.findViewById<ImageView>(R.id.break_img)
        assertTrue(popup.isShowing && image.isShown)
        // Glide decodes off the main thread, so the drawable is waited for with Host.until rather
        // than a single idle.
        Host.until { image.drawable != null }
        popup.findViewById<Button>(R.id.break_in_opgl).performClick()
        assertTrue(Host.next(home) is BreakInAlert)
    }

    @Test
    fun secondWrongPatternPhotographsTheIntruder() {
        Host.patternChosen(pattern)
        breakInOn(2)
        val lock = lockScreen()
        // The same wrong path is drawn twice. As with the PIN, only the second attempt leaves a
        // photo and its record.
        Host.draw(lock, wrong)
        Thread.sleep(300)
        assertFalse(photos.exists())
        Host.draw(lock, wrong)
        assertEquals(photo().path, QueryDB(app).getImageDetails("Break", "Break", "1", false).single().org_img_file_url)
    }

    /** Holds [view] down for [millis], then lifts, as a finger would. */
    private fun hold(view: View, millis: Long) {
        // Both events share the down time t, and the up event is stamped t + millis to match the
        // looper time advanced between them, so the view sees a press of that length.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        later(millis)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1f, 1f, 0))
        later(2000)
    }

    private fun fakeScreen(type: String, pin: Boolean): Pair<Activity, Dialog> {
        if (!pin) Host.patternChosen(pattern)
        // The fake-screen preferences are set before lockScreen, so the latest dialog afterwards
        // is the cover it showed.
        Util.setPreference(app, "is_fake_screen_on", true)
        Util.setPreference(app, "fs_type", type)
        val lock = lockScreen()
        return lock to ShadowDialog.getLatestDialog()
    }

    @Test
    fun heldFakeScreenUncoversTheLockScreen() {
        val held = mapOf("Virus Warning" to R.id.fake_bug, "Force close" to R.id.fake_close, "Waiting screen" to R.id.fake_wait)
        for (pin in listOf(true, false)) for ((type, id) in held) {
            val (lock, cover) = fakeScreen(type, pin)
            assertTrue(type, cover.isShowing && cover.findViewById<View>(id).isShown)
            // The decoy, dark, covers the whole lock screen.
            val decoy = cover.findViewById<View>(R.id.fake_wait_layout).parent as View
            assertEquals(type, lock.window.decorView.height, decoy.height)
            assertEquals(app.getColor(R.color.fake_screen_bg), (decoy.background as ColorDrawable).color)
            hold(cover.findViewById(id), 1500)
            assertFalse(type, cover.isShowing)
            assertFalse(type, lock.isFinishing) // held, the cover goes and the lock screen stays
            // Once the cover is gone, the lock screen's own input is visible: the keypad for the
            // PIN, the pattern grid otherwise.
            assertTrue(lock.findViewById<View>(if (pin) R.id.numberKeyboard else R.id.pl_pattern).isShown)
        }
    }

    @Test
    fun fakeScreenButtonsShortTouchAndBack() {
        for (pin in listOf(true, false)) {
            fakeScreen("Virus Warning", pin).let { (lock, cover) ->
                cover.findViewById<Button>(R.id.fake_bug_ok).performClick()
                assertEquals("Application stopped", ShadowToast.getTextOfLatestToast())
                assertTrue(lock.isFinishing)
            }

            fakeScreen("Force close", pin).let { (lock, cover) ->
                cover.findViewById<Button>(R.id.fake_report).performClick()
                assertTrue(lock.isFinishing)
            }

            fakeScreen("Force close", pin).let { (lock, cover) ->
                hold(cover.findViewById(R.id.fake_close), 100) // a short tap
                // Unlike the 1500 ms hold in the test above, a 100 ms touch closes the cover and
                // finishes the lock screen.
                assertFalse(cover.isShowing)
                assertTrue(lock.isFinishing)
            }

            fakeScreen("Waiting screen", pin).let { (lock, cover) ->
                assertNotNull(cover.findViewById<View>(R.id.fake_wait).foreground) // the circle to hold
                // A 1000 ms hold leaves the waiting screen up, where the 1500 ms hold above got
                // past it. Back on the cover then finishes the lock screen.
                hold(cover.findViewById(R.id.fake_wait), 1000)
                assertTrue(cover.isShowing)
                cover.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                assertTrue(lock.isFinishing)
            }
        }
    }

    @Test
    fun takeImageRecordsTheFileTheCameraWritesAndCloses() {
        val take = Robolectric.buildActivity(TakeImage::class.java).setup().get()
        // TakeImage starts the capture for a result as soon as it is set up. The output extra
        // names the file the camera is asked to write.
        val capture = shadowOf(take).nextStartedActivityForResult
        val shot = File(capture.intent.getParcelableExtra<Uri>("output")!!.path!!)
        // The camera writes under the Base64 name that the record gives, not the raw date text.
        assertTrue(shot.name, shot.name.matches(Regex("[A-Za-z0-9+=]+")))
        // Bytes are written where the camera would write them, then the OK result is delivered by
        // hand, after which TakeImage finishes.
        shot.writeBytes(ByteArray(8))
        shadowOf(take).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(take.isFinishing)
    }
}
