/*
 * Robolectric tests that drive Home's drawer and the screens it opens through real clicks, with
 * Host supplying storage, permissions and activity chaining. Helpers find views by id plus visible
 * text, open a drawer entry and build whatever activity was started. Break-in records are seeded
 * either as CameraService leaves them or by running CameraService against a shadow front camera.
 * Each test then checks the database rows, files, preferences, toasts and intents the screens
 * leave behind.
 */
package com.jalveria.VideoLock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.Camera
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.support.CameraService
import com.jalveria.VideoLock.support.Common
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
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {

    @Before
    fun host() {
        Host.prepare()
    }


    /** Opens the drawer with the toolbar's button and taps the entry named [entry]. */
    private fun drawer(home: MainFragment, entry: String) {
        // On Home the toolbar button toggles the drawer. Idling lets the drawer lay out its list
        // before the entry is searched for.
        up(home, R.id.toolbar)
        Host.idle()
        row(home.findViewById(R.id.left_drawer), R.id.linear_top, entry).performClick()
    }

    /**
     * Returns the first view that has the given id and contains a TextView whose text is exactly
     * the given text, so rows sharing one id are told apart by their label.
     */
    private fun row(list: View, id: Int, text: String) =
        Host.views(list).first { it.id == id && Host.views(it).any { v -> v is TextView && v.text.toString() == text } }

    /** The toolbar's navigation button: the drawer toggle on Home, up elsewhere. */
    private fun up(activity: Activity, toolbar: Int) =
        Host.views(activity.findViewById<Toolbar>(toolbar)).first { it is ImageButton }.performClick()

    private fun aboutFrom(settings: Settings): About_us {
        val list = settings.findViewById<RecyclerView>(R.id.list_item)
        // RecyclerView only creates rows near the visible ones, so the list is scrolled to
        // position 7 and laid out before the About Us row is looked up.
        list.scrollToPosition(7)
        Host.idle()
        row(list, R.id.setting_parent_linear, "About Us").performClick()
        return Host.next(settings) as About_us
    }

    private fun open(entry: String): Activity = Host.home().let { drawer(it, entry); Host.next(it) }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick().also { Host.idle() }

    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick().also { Host.idle() }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Paths of the active "Break" records, in the order the query returns them. The assertions
     * below expect that order to follow insertion.
     */
    private fun breakIns() = QueryDB(Host.app).getImageDetails("Break", "Break", "1", false).map { it.org_img_file_url }

    /** An earlier break-in, left the way CameraService leaves one. */
    private fun olderBreakIn(): String {
        // Uses the same folder and record fields as CameraService.savePicture, with an empty file
        // under a fixed name, so the screens treat it like a photo taken earlier.
        val dir = File(Common(Host.app).DATA_PATH(), Common(Host.app).CAMERA_SER_PATH()).apply { mkdirs() }
        val file = File(dir, "MjAyMDAxMDFfMDAwMDAwXzAwMA==").apply { writeBytes(ByteArray(0)) }
        QueryDB(Host.app).insertFile(FileBean().apply {
            file_name = file.name; file_type = "Break"; file_ext = "jpg"; file_active = "1"
            file_date = "Jan, 1 2020 12:00 AM"; file_modified_date = file_date
            org_img_file_url = file.path; app_file_url = file.path; file_size = "0"; file_folder_name = "Break"
        })
        return file.path
    }

    /** A wrong guess at the lock: the front camera takes the photo. */
    private fun newBreakIn(): String {
        val info = Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT }
        // With a front-facing camera registered at id 0, CameraService's lookup picks that camera.
        // The last record is then the photo just taken.
        ShadowCamera.addCameraInfo(0, info)
        CameraService(Host.app)
        return breakIns().last()
    }

    @Test
    fun breakInPhotosFromHomePopupNewestFirstAndDeleted() {
        // Two photos within one second: each keeps its own file.
        val older = newBreakIn()
        val newer = newBreakIn()
        val home = Host.home()
        dialogClick(R.id.break_in_opgl)
        val list = Host.next(home) as BreakInAlert
        val grid = list.findViewById<GridView>(R.id.break_listview)
        // Two records give two grid cells. Cell 0 opening the newer photo shows that the list puts
        // the newest first.
        assertEquals(2, grid.childCount)
        grid.getChildAt(0).findViewById<View>(R.id.break_img).performClick()
        val photo = Host.next(list) as BreakInFullScreen
        assertEquals(newer, photo.intent.getStringExtra("img_app_path"))

        // The delete button alone only asks for confirmation: both records remain until the alert
        // is confirmed.
        click(photo, R.id.bottom_bar_1)
        assertEquals(listOf(older, newer), breakIns())
        dialogClick(R.id.common_alert_ok)
        assertEquals(listOf(older), breakIns())
        // Confirming removes only the shown photo's file and record, and the list reopens with one
        // cell.
        assertFalse(File(newer).exists())
        assertTrue(File(older).exists())
        val back = Host.next(photo) as BreakInAlert
        assertEquals(1, back.findViewById<GridView>(R.id.break_listview).childCount)
    }

    @Test
    fun breakInSettingsAlertCountAndClear() {
        val older = olderBreakIn()
        // The camera permission is denied, so turning break-in alerts on must request it first,
        // and the preference stays false until the grant arrives.
        shadowOf(Host.app).denyPermissions(Manifest.permission.CAMERA)
        val list = open("Break in Alert") as BreakInAlert
        click(list, R.id.break_Image_settings)
        val settings = Host.next(list) as Breakin_settings

        click(settings, R.id.breakin_alert_ly)
        assertEquals(Manifest.permission.CAMERA, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())
        assertFalse(Util.getPreference(Host.app, "is_breakin", false))
        shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered by calling onRequestPermissionsResult directly with request code
        // 200. After it, the alert is on and the count defaults to 3, shown as "3 Times".
        settings.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Util.getPreference(Host.app, "is_breakin", false))
        assertEquals(3, Util.getPreference(Host.app, "breakin_count", 0))
        assertEquals("3 Times", text(settings, R.id.break_count_times))

        // Enabling also left the count dialog open, so its radio button is clicked directly. Later
        // changes need the count row to be clicked first.
        dialogClick(R.id.break_in_radio_b1)
        assertEquals(1, Util.getPreference(Host.app, "breakin_count", 0))
        assertEquals("1 Time", text(settings, R.id.break_count_times))
        click(settings, R.id.breakin_settings_count)
        dialogClick(R.id.break_in_radio_b2)
        assertEquals("2 Times", text(settings, R.id.break_count_times))

        // Clearing all images empties the records, deletes the older file and then opens the list
        // screen.
        click(settings, R.id.breakin_del_img_ly)
        dialogClick(R.id.common_alert_ok)
        assertEquals(emptyList<String>(), breakIns())
        assertFalse(File(older).exists())
        assertTrue(Host.next(settings) is BreakInAlert)
    }

    @Test
    fun fakeDoorSwitchTypeAndCancel() {
        val fake = open("Fake Door") as FakeScreenSettings
        click(fake, R.id.fake_lock_screen_change)
        assertEquals("Please enable fake screen", ShadowToast.getTextOfLatestToast())

        click(fake, R.id.fake_lock_ly)
        assertTrue(Util.getPreference(Host.app, "is_fake_screen_on", false))
        // Dismissing the type dialog without picking a type turns both the switch and the
        // preference back off.
        ShadowDialog.getLatestDialog().dismiss()
        Host.idle()
        assertFalse(fake.findViewById<Switch>(R.id.fake_lock_sw).isChecked)
        assertFalse(Util.getPreference(Host.app, "is_fake_screen_on", false))

        click(fake, R.id.fake_lock_ly)
        // Picking Force close stores the type, updates the label and description, and swaps which
        // preview layout is shown. Dismissing the dialog afterwards leaves the fake screen on.
        dialogClick(R.id.fake_screen_rb2)
        assertEquals("Force close", Util.getPreference(Host.app, "fs_type", ""))
        assertEquals("Force close", text(fake, R.id.fake_lock_screen_txt))
        assertEquals(fake.getString(R.string.fake_screen_for), text(fake, R.id.fake_screen_desc))
        assertTrue(fake.findViewById<View>(R.id.fake_close_layout).isShown)
        assertFalse(fake.findViewById<View>(R.id.fake_bug_layout).isShown)
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(Util.getPreference(Host.app, "is_fake_screen_on", false))
    }

    @Test
    fun aboutUsReturnsWhereItCameFrom() {
        val about = open("About Us") as About_us
        assertEquals(about.getString(R.string.contact_email), text(about, R.id.about_email))
        // About Us was reached from Home's drawer, so up goes back to Home.
        up(about, R.id.toolbar_aboutUs)
        assertTrue(Host.next(about) is MainFragment)
        val again = open("About Us")
        // Back after touching the mail link is ignored once: the screen stays.
        again.findViewById<View>(R.id.about_email).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        again.onBackPressed()
        assertFalse(again.isFinishing)
        assertNull(shadowOf(again).nextStartedActivity)
        again.onBackPressed()
        assertTrue(Host.next(again) is MainFragment)

        // When reached from Settings, both up and back lead to Settings, so About Us returns to
        // whichever screen opened it.
        val fromSettings = aboutFrom(open("Settings") as Settings)
        up(fromSettings, R.id.toolbar_aboutUs)
        val settings = Host.next(fromSettings) as Settings
        val againFromSettings = aboutFrom(settings)
        againFromSettings.onBackPressed()
        assertTrue(Host.next(againFromSettings) is Settings)
    }

    @Test
    fun moreAppsOpensStoreOrToasts() {
        val store = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
        // With checkActivities on, starting an intent that nothing resolves fails, which is why
        // the first tap only shows the toast.
        shadowOf(Host.app).checkActivities(true)
        val home = Host.home()
        drawer(home, "More Apps")
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())

        // Once an activity resolves the store link, the second tap starts a view intent carrying
        // exactly that URI.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, store),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Main" } })
        drawer(home, "More Apps")
        val sent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(store, sent.data)
    }
}
