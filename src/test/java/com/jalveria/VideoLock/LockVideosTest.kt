/*
 * Checks the path that puts videos under lock. The PIN opens Home, Home's add button opens the
 * gallery of device video folders, and a folder opens a selectable grid. Lock then moves the
 * picked files into the app's hidden store and records them in the database. Test videos are
 * written under the prepared storage root with chosen modification times, and the gallery lists
 * folders in that order. Other tests cover the empty Home and its exit dialog, Lock with nothing
 * picked, a copy that cannot be written, same-named videos sent through the system picker, and the
 * home page grid.
 */
package com.jalveria.VideoLock

import android.app.Activity
import android.content.ClipData
import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.SecretFile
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LockVideosTest {
    /**
     * The root that Host.prepare returns; video() writes under it, and locked copies are expected
     * in its .Apx_Videolocker folder.
     */
    private lateinit var storage: File

    @Before
    fun host() {
        storage = Host.prepare()
    }

    private fun video(path: String, taken: Long) = File(storage, path).apply {
        parentFile!!.mkdirs()
        // Sixty-four bytes holding the values 0 to 63, so a locked copy of length 64 shows that
        // the whole file was moved.
        writeBytes(ByteArray(64) { it.toByte() })
        // The timestamp sets the gallery order: Trip's file at 3,000,000 ms puts Trip ahead of
        // Movies at 1,000,000 ms.
        setLastModified(taken)
    }

    /** The launcher with the stored onboarding prefs, the PIN on the lock screen, then home. */
    private fun home(): MainFragment {
        // These are the same prefs the lock tests use, so Welcome opens the PIN screen and 1234
        // unlocks it.
        Util.setPreference(Host.app, "user_pswd", "1234")
        Util.setPreference(Host.app, "user_email", "user@example.com")
        val welcome = Robolectric.buildActivity(WelcomePage::class.java).setup().get()
        val lock = Host.next(welcome) as Lockscreen
        Host.keys(lock, "1234")
        // Idling lets Home finish loading its lists before the tests read them.
        return (Host.next(lock) as MainFragment).also { Host.idle() }
    }

    /**
     * Several screens share the gv_folder id; idling first lets the adapter lay out its children.
     */
    private fun grid(activity: Activity) = activity.findViewById<GridView>(R.id.gv_folder).also { Host.idle() }

    /** Home's + button: the device's video folders. */
    private fun gallery(): GalleryFolder {
        val home = home()
        home.findViewById<View>(R.id.fabChat).performClick()
        return Host.next(home) as GalleryFolder
    }

    /** Taps the gallery's folder named [name]. */
    private fun open(gallery: GalleryFolder, name: String): PhotosActivity {
        val folders = grid(gallery)
        // Folder cells read "name (count)", so matching the prefix with its opening bracket picks
        // Trip without also matching a name such as Trips.
        val at = (0 until folders.childCount).first { Host.texts(folders.getChildAt(it)).any { t -> t.startsWith("$name (") } }
        folders.performItemClick(folders.getChildAt(at), at, at.toLong())
        return Host.next(gallery) as PhotosActivity
    }

    /**
     * A cell counts as selected when its overlay is shown; the result lists the positions of
     * selected cells.
     */
    private fun selected(grid: GridView) = (0 until grid.childCount).filter { grid.getChildAt(it).findViewById<View>(R.id.overlay_rl).isShown }

    @Test
    fun emptyHomeAndItsExitDialog() {
        val home = home()
        assertTrue(home.findViewById<View>(R.id.image_empty_rl).isShown)
        assertEquals(R.drawable.empty_video, shadowOf(home.findViewById<ImageView>(R.id.img_empty_iv).drawable).createdFromResId)
        assertEquals(home.getString(R.string.no_videos), home.findViewById<TextView>(R.id.img_empty_getstarted).text.toString())

        // Back on Home asks before leaving: Cancel closes the dialog and keeps Home, while OK
        // finishes it.
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.common_alert_cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.isFinishing)
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.common_alert_ok).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun galleryFolderVideosAreLockedAndListedAtHome() {
        val kept = video("Movies/kept.mp4", 1_000_000)
        val a = video("Trip/a.mp4", 3_000_000)
        val b = video("Trip/b.mp4", 2_000_000)
        val gallery = gallery()
        // Only texts with a bracket are folder labels; Trip (2) comes first because it holds the
        // newest video.
        assertEquals(listOf("Trip (2)", "Movies (1)"), Host.texts(grid(gallery)).filter { "(" in it })

        val photos = open(gallery, "Trip")
        assertTrue(Host.texts(photos.window.decorView).containsAll(listOf("Lock", "Select all")))
        val cells = grid(photos)
        // Tapping the second cell selects only that cell. The first Select all press then selects
        // both cells and the second clears them, so the button toggles.
        cells.getChildAt(1).findViewById<View>(R.id.image_folder_cardView).performClick()
        assertEquals(listOf(1), selected(cells))
        photos.findViewById<View>(R.id.bottom_bar_2).performClick()
        Host.idle()
        assertEquals(listOf(0, 1), selected(cells))
        photos.findViewById<View>(R.id.bottom_bar_2).performClick()
        Host.idle()
        assertEquals(emptyList<Int>(), selected(cells))

        // Select all again, then Lock both; the result dialog is waited for rather than read at
        // once.
        photos.findViewById<View>(R.id.bottom_bar_2).performClick()
        photos.findViewById<View>(R.id.bottom_bar_1).performClick()
        Host.until { photos.dialog?.findViewById<View>(R.id.succ_close)?.isShown == true }
        // Locking moves the files rather than copying them: both originals are gone.
        assertFalse(a.exists() || b.exists())
        assertEquals("Done", photos.dialog!!.findViewById<TextView>(R.id.common_alert_title).text.toString())
        // Active rows for Trip; the last argument false leaves out rows that are in the recycle
        // bin.
        val locked = QueryDB(Host.app).getImageDetails("Video", "Trip", "1", false)
        assertEquals(setOf(a.path, b.path), locked.map { it.org_img_file_url }.toSet())
        // Each row points from its original path to a 64-byte copy under the hidden folder.
        locked.forEach { assertTrue(it.app_file_url!!.startsWith("$storage/.Apx_Videolocker/")); assertEquals(64L, File(it.app_file_url!!).length()) }
        // The database that lists them stays in the app's own storage.
        assertFalse(File(storage, ".Apx_Videolocker/Apx_Videolocker.db").exists())
        // The media store no longer lists the locked files; only the untouched Movies video
        // remains.
        Host.app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_data"), null, null, null)!!.use {
            assertEquals(1, it.count); it.moveToFirst(); assertEquals(kept.path, it.getString(0))
        }

        // Closing the success dialog returns to Home, which now lists Trip alone, because Movies
        // was never locked.
        photos.dialog!!.findViewById<View>(R.id.succ_close).performClick()
        val after = Host.next(photos) as MainFragment
        Host.idle()
        val list = after.findViewById<RecyclerView>(R.id.image_folder_recycler_view)
        assertFalse(after.findViewById<View>(R.id.image_empty_rl).isShown)
        assertEquals(listOf("Trip (2)"), Host.texts(list))
        val thumb = list.getChildAt(0).findViewById<ImageView>(R.id.img_folder)
        // The thumbnail is set after layout, so the test waits until the cell has a drawable.
        Host.until { thumb.drawable != null }
    }

    @Test
    fun lockWithNothingSelectedAlerts() {
        video("Trip/a.mp4", 1_000_000)
        val photos = open(gallery(), "Trip")
        // Lock with no cell selected only shows an alert: nothing starts, the file stays and no
        // folder row is written.
        photos.findViewById<View>(R.id.bottom_bar_1).performClick()
        val alert = ShadowDialog.getLatestDialog()
        assertEquals(photos.getString(R.string.lock_empty_select), alert.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(shadowOf(photos).nextStartedActivity)
        assertTrue(File(storage, "Trip/a.mp4").exists())
        assertEquals(0, QueryDB(Host.app).getFolderDetails("Video").size)
    }

    @Test
    fun addVideosKeepsAVideoItCouldNotCopy() {
        val a = video("Trip/a.mp4", 1_000_000)
        Common.isVideo = true // as Home sets it
        val folders = Robolectric.buildActivity(AddVideosMain::class.java).setup().get()
        grid(folders).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        val add = Host.next(folders) as AddVideoSub
        // A folder already stands where the copy goes, this minute and the next.
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) }
        val common = Common(Host.app)
        for (minute in 0..1) {
            val date = SimpleDateFormat("MMM, d yyyy hh:mm aaa", Locale.US).format(Date(System.currentTimeMillis() + minute * 60_000))
            File(common.DATA_PATH(), common.PHOTOACT_PATH() + "/" + b64(date) + "/" + b64("a") + "/" + b64("a")).mkdirs()
        }
        grid(add).getChildAt(0).findViewById<View>(R.id.image_folder_cardView).performClick()
        // Lock with the single cell selected; the failed copy must keep the original and write no
        // row.
        add.findViewById<View>(R.id.bottom_bar_1).performClick()
        Host.until { add.dialog?.isShowing == true }
        assertTrue(a.exists())
        assertEquals(0, QueryDB(Host.app).getFolderDetails("Video").size)
    }

    @Test
    fun pickedVideosOfOneNameKeepTheirOwnCopies() {
        // writeText replaces the 64 bytes that video() wrote, so the two same-named files have
        // different contents.
        video("A/x.mp4", 1_000_000).writeText("from A")
        video("B/x.mp4", 2_000_000).writeText("from B")
        val home = home()
        // Both files are named x.mp4; their media store ids become content URIs, gathered into one
        // ClipData as a multi-select result.
        val picked = Host.app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) } }
        val clip = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        // The result is delivered under request code 1. Rows are written after this call, so the
        // test waits until two folders exist.
        shadowOf(home).callOnActivityResult(1, Activity.RESULT_OK, Intent().apply { clipData = clip })
        Host.until { QueryDB(Host.app).getFolderDetails("Video").size == 2 }
        for (folder in listOf("A", "B")) {
            // Decrypting each folder's stored file gives back that folder's text, which shows the
            // second x.mp4 did not overwrite the first.
            val row = QueryDB(Host.app).getImageDetails("Video", folder, "1", false).single()
            assertEquals("from $folder", String(SecretFile.decrypt(row.app_file_url)!!))
        }
    }

    @Test
    fun homePageCellsOpenThePicker() {
        val page = Robolectric.buildActivity(HomePage::class.java).setup().get().also { Host.idle() }
        val cells = page.findViewById<GridView>(R.id.homepage_gridview)
        // The home page grid has five cells; tapping the first one starts an ACTION_GET_CONTENT
        // picker.
        assertEquals(5, cells.childCount)
        cells.getChildAt(0).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page).nextStartedActivity.action)
    }
}
