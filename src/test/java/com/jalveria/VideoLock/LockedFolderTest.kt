/*
 * Sets up locked videos directly, without going through the gallery, then works the screens that
 * show them. These are a folder opened from Home, the Recycle Bin, and the folder that the player
 * returns to from the bin. lock() writes each video's stored copy and database row, then deletes
 * the original, so unlock tests can check that the original is written back. The helpers find
 * views by text or id in the window, press a bottom-bar button and confirm its alert, and act out
 * leaving for the player by pausing and resuming the activity. Results are checked on disk, in
 * QueryDB rows, and through the activity started next.
 */
package com.jalveria.VideoLock

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.jalveria.VideoLock.adapter.VideoAdapterGrid
import com.jalveria.VideoLock.bean.FileBean
import com.jalveria.VideoLock.db.QueryDB
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.SecretFile
import com.jalveria.VideoLock.support.Util
import com.jalveria.VideoLock.support.VideoImageDownloaderTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A locked folder opened from Home (play, unlock, delete), and the Recycle Bin opened from Home's drawer (restore, delete). */
@RunWith(RobolectricTestRunner::class)
class LockedFolderTest {

    @Before
    fun host() {
        Host.prepare()
    }

    /** Leaves a video locked as PhotosActivity's setImageFiles does: its copy under DATA_PATH and its row. */
    private fun lock(folder: String, name: String): FileBean {
        // The original sits under external storage at folder/name.mp4 and holds "frames of name",
        // which the play and unlock tests read back.
        val original = File(Environment.getExternalStorageDirectory(), "$folder/$name.mp4")
        original.parentFile!!.mkdirs()
        original.writeText("frames of $name")
        val common = Common(Host.app)
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) }
        val date = "Jan, 1 2025 10:00 AM"
        // Each segment is Base64 without line breaks, so the folder, date and name may contain
        // spaces and commas. The name appears twice, once as a directory and once as the file.
        val stored = File(common.DATA_PATH(), common.PHOTOACT_PATH() + b64(folder) + "/" + b64(date) + "/" + b64(name) + "/" + b64(name))
        original.copyTo(stored)
        val bean = FileBean().apply {
            file_name = name; file_type = "Video"; file_ext = ".mp4"; file_active = "1"
            file_date = date; file_modified_date = date; org_img_file_url = original.path
            file_size = Common.getTotalSize(original.length().toDouble()); file_folder_name = folder
            app_file_url = stored.path
        }
        // insertFile returns false on failure, which fails the setup here rather than later in the
        // test.
        assertTrue(QueryDB(Host.app).insertFile(bean))
        // Deleting the original matches a real lock: only the stored copy remains until unlock
        // writes it back.
        original.delete()
        return bean
    }


    private fun labels(a: Activity) = Host.texts(a.window.decorView)

    /** Home's folder tile with this label. */
    private fun openFolder(home: MainFragment, label: String): ThumbnailVideoView {
        // Tiles are labelled "name (count)". The click goes to the image inside the label's
        // parent, because that image opens the folder.
        val name = Host.views(home.window.decorView).first { it is TextView && it.text.toString() == label }
        (name.parent as View).findViewById<View>(R.id.img_folder).performClick()
        return (Host.next(home) as ThumbnailVideoView).also { Host.idle() }
    }

    /**
     * Cards are found by id across the whole window in layout order, so index 0 is the first cell
     * shown.
     */
    private fun cards(a: Activity) = Host.views(a.window.decorView).filter { it.id == R.id.image_folder_cardView }

    /**
     * Returns the file_name of each active row in the folder; recycled = true returns the bin's
     * rows instead.
     */
    private fun rows(folder: String, recycled: Boolean = false) =
        QueryDB(Host.app).getImageDetails("Video", folder, "1", recycled).map { it.file_name }

    /** Presses a bottom-bar button, then the alert's OK; returns the alert's message. */
    private fun press(a: Activity, button: Int): String {
        a.findViewById<View>(button).performClick()
        val alert = ShadowDialog.getLatestDialog()
        val msg = alert.findViewById<TextView>(R.id.common_alert_msg).text.toString()
        alert.findViewById<Button>(R.id.common_alert_ok).performClick()
        Host.idle()
        return msg
    }

    /** Home's drawer item "Recycle Bin". */
    private fun openBin(home: MainFragment): RecyclerBin_Activity {
        // The drawer is opened first so its items are laid out; the click goes to the row that
        // holds the Recycle Bin label.
        home.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        Host.idle()
        val item = Host.views(home.window.decorView).first { it is TextView && it.text.toString() == "Recycle Bin" }
        (item.parent as View).performClick()
        return (Host.next(home) as RecyclerBin_Activity).also { Host.idle() }
    }

    /** The user leaves for the player and comes back. */
    private fun playAndReturn(a: Activity): Intent {
        // Tapping the first card starts the player. Pausing and then resuming acts out the user
        // coming back, which is when the screen reacts.
        cards(a)[0].performClick()
        val play = shadowOf(a).nextStartedActivity
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
        return play
    }

    @Test
    fun tapPlaysTheStoredVideoAndReturnReopensTheFolder() {
        lock("Movies", "a")
        val folder = openFolder(Host.home(), "Movies (1)")
        val play = playAndReturn(folder)
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/mp4", play.type)
        assertEquals("frames of a", File(play.data.toString()).readText())
        // Returning from the player opens a fresh folder screen titled Movies and finishes the old
        // one.
        val again = Host.next(folder) as ThumbnailVideoView
        assertEquals("Movies", again.supportActionBar!!.title)
        assertTrue(folder.isFinishing)
    }

    @Test
    fun unlockCopiesBackAndLeavesWhenTheFolderIsEmpty() {
        val a = lock("Movies", "a")
        val b = lock("Movies", "b")
        var folder = openFolder(Host.home(), "Movies (2)")
        // A long press starts a selection with the first card. Unlock writes a back to its
        // original path and removes both its stored entry and its row.
        cards(folder)[0].performLongClick()
        assertEquals("Do you want to unlock the selected videos?", press(folder, R.id.bottom_bar_1))
        assertEquals("frames of a", File(a.org_img_file_url).readText())
        // parentFile is the per-name directory from lock(), so its absence shows the whole entry
        // was removed.
        assertFalse(File(a.app_file_url).parentFile!!.exists())
        assertEquals(listOf("b"), rows("Movies"))
        val success = ShadowDialog.getLatestDialog()
        assertEquals("Done", success.findViewById<TextView>(R.id.common_alert_title).text.toString())
        success.findViewById<View>(R.id.succ_close).performClick()

        // Home now shows Movies (1). Select all then Unlock empties the folder, which finishes the
        // screen and leaves Home showing no_videos.
        folder = openFolder(Host.next(folder) as MainFragment, "Movies (1)")
        folder.findViewById<View>(R.id.bottom_bar_2).performClick()
        press(folder, R.id.bottom_bar_1)
        assertEquals("frames of b", File(b.org_img_file_url).readText())
        assertTrue(folder.isFinishing)
        assertTrue(labels(Host.next(folder)).contains(Host.app.getString(R.string.no_videos)))
    }

    @Test
    fun deleteRemovesOrOnlyRecycles() {
        val a = lock("Movies", "a")
        val b = lock("Movies", "b")
        val folder = openFolder(Host.home(), "Movies (2)")
        // The preference is set after the folder opens, so it is read when Delete is pressed. With
        // it on, Delete keeps the file and only moves the row to the bin.
        Util.setPreference(Host.app, "is_recycler", true)
        cards(folder)[0].performLongClick()
        assertEquals("Do you want to delete the selected videos?", press(folder, R.id.bottom_bar_3))
        assertTrue(File(a.app_file_url).exists())
        assertEquals(listOf("a"), rows("Movies", recycled = true))
        assertEquals(listOf("b"), rows("Movies"))

        // With recycling off, Delete removes b's directory and row, and the now empty folder
        // screen closes.
        Util.setPreference(Host.app, "is_recycler", false)
        cards(folder)[0].performLongClick()
        press(folder, R.id.bottom_bar_3)
        assertFalse(File(b.app_file_url).parentFile!!.exists())
        assertEquals(emptyList<String>(), rows("Movies"))
        assertTrue(folder.isFinishing)
    }

    @Test
    fun unlockOrDeleteWithNothingSelectedAlerts() {
        val a = lock("Movies", "a")
        val folder = openFolder(Host.home(), "Movies (1)")
        assertTrue(labels(folder).containsAll(listOf("Unlock", "Select all", "Delete")))
        // With nothing selected, each button only alerts, with its own message, and no row or file
        // changes.
        assertEquals("Please select videos first.", press(folder, R.id.bottom_bar_1))
        assertEquals("Please select videos to delete first.", press(folder, R.id.bottom_bar_3))
        assertEquals(listOf("a"), rows("Movies"))
        assertTrue(File(a.app_file_url).exists())
    }

    @Test
    fun recycleBinRestoresAndDeletesEveryFolders() {
        val a = lock("Movies", "a")
        val b = lock("Clips", "b")
        lock("Movies", "c")
        // Passing "1" to updateRecycler moves a row to the bin, found by its original path; c
        // stays active in Movies.
        listOf(a, b).forEach { QueryDB(Host.app).updateRecycler(it.org_img_file_url, "1") }
        val bin = openBin(Host.home())
        // Only the two recycled videos show, taken from two different folders.
        assertEquals(2, cards(bin).size)
        assertTrue(labels(bin).containsAll(listOf("Restore", "Select all", "Delete")))

        // Restoring the first card brings Movies back to two active videos and leaves one card in
        // the bin.
        cards(bin)[0].performLongClick()
        assertEquals("Do you want to restore the selected videos?", press(bin, R.id.bottom_bar_1))
        assertTrue(labels(Host.home()).contains("Movies (2)"))
        assertEquals(1, cards(bin).size)

        // Select all then Delete empties the bin. b's directory is gone, no recycled Movies rows
        // remain, and no_recycled shows both now and after reopening.
        bin.findViewById<View>(R.id.bottom_bar_2).performClick()
        press(bin, R.id.bottom_bar_3)
        assertFalse(File(b.app_file_url).parentFile!!.exists())
        assertEquals(emptyList<String>(), rows("Movies", recycled = true))
        val empty = Host.app.getString(R.string.no_recycled)
        assertTrue(labels(bin).contains(empty))
        assertTrue(labels(openBin(Host.home())).contains(empty))
    }

    /** The Recycle Bin opened from [home], where a recycled video is played: the player returns to the last folder seen. */
    private fun folderFromBin(home: MainFragment): MainVideoFolder {
        val bin = openBin(home)
        playAndReturn(bin)
        return (Host.next(bin) as MainVideoFolder).also { Host.idle() }
    }

    @Test
    fun returnFromARecycledVideoOpensTheFolderThatUnlocks() {
        val a = lock("Movies", "a")
        QueryDB(Host.app).updateRecycler(lock("Movies", "b").org_img_file_url, "1")
        // Opening Movies makes it the last folder seen, so playing from the bin returns to a
        // MainVideoFolder showing its one active video.
        val seen = openFolder(Host.home(), "Movies (1)")
        seen.onBackPressed()
        val folder = folderFromBin(Host.next(seen) as MainFragment)
        assertEquals(1, cards(folder).size)
        // Unlocking everything there writes a back and leaves no active Movies rows, so the screen
        // finishes.
        folder.findViewById<View>(R.id.bottom_bar_2).performClick()
        press(folder, R.id.bottom_bar_1)
        assertEquals("frames of a", File(a.org_img_file_url).readText())
        assertEquals(emptyList<String>(), rows("Movies"))
        assertTrue(folder.isFinishing)
    }

    @Test
    fun unlockThatCannotCopyBackKeepsTheLockedVideo() {
        val a = lock("Movies", "a")
        QueryDB(Host.app).updateRecycler(lock("Movies", "b").org_img_file_url, "1")
        // A directory at the original path blocks the write-back, so the unlock must keep both the
        // row and the stored copy.
        File(a.org_img_file_url).mkdirs() // a folder now stands where the video was
        val folder = openFolder(Host.home(), "Movies (1)")
        cards(folder)[0].performLongClick()
        press(folder, R.id.bottom_bar_1)
        assertEquals(listOf("a"), rows("Movies"))
        assertEquals("frames of a", File(a.app_file_url).readText())

        // Likewise from the folder that the Recycle Bin's player returns to.
        val again = folderFromBin(Host.next(folder) as MainFragment)
        // Select all and Unlock in MainVideoFolder must also keep a's row and stored copy.
        again.findViewById<View>(R.id.bottom_bar_2).performClick()
        press(again, R.id.bottom_bar_1)
        assertEquals(listOf("a"), rows("Movies"))
        assertEquals("frames of a", File(a.app_file_url).readText())
    }

    @Test
    fun longPressStartsANewSelection() {
        lock("Movies", "a")
        lock("Movies", "b")
        lock("Movies", "c")
        val folder = openFolder(Host.home(), "Movies (3)")
        // The long press on the third card drops the selection of the first two and selects only
        // the third, so Unlock removes just c.
        cards(folder)[0].performLongClick()
        cards(folder)[1].performClick()
        cards(folder)[2].performLongClick()
        Host.idle()
        assertEquals(listOf(false, false, true), cards(folder).map { it.findViewById<View>(R.id.overlay_rl).isShown })
        press(folder, R.id.bottom_bar_1)
        assertEquals(listOf("a", "b"), rows("Movies"))
    }

    @Test
    fun databaseLeftInSharedStorageMovesToTheAppsOwn() {
        lock("Movies", "a")
        // getDatabasePath is the app's private database location. The test moves the database to
        // DATA_PATH, then expects opening Home to move it back, remove the shared copy and keep
        // its rows.
        val own = Host.app.getDatabasePath("Apx_Videolocker.db")
        val shared = File(Common(Host.app).DATA_PATH(), "Apx_Videolocker.db")
        assertFalse(shared.exists())
        own.copyTo(shared)
        own.delete()
        assertTrue(labels(Host.home()).contains("Movies (1)"))
        assertTrue(own.exists())
        assertFalse(shared.exists())
    }

    @Test
    fun encryptedThumbnailIsReadFromItsPathBytes() {
        lock("Movies", "a")
        val folder = openFolder(Host.home(), "Movies (1)")
        // The encrypted thumbnail is written to a file named thumb under DATA_PATH.
        val thumb = File(Common(Host.app).DATA_PATH(), "thumb")
        assertTrue(SecretFile.encryptVideoImages("frame".toByteArray(), thumb.parent!!, thumb.name))
        val adapter = folder.findViewById<GridView>(R.id.gv_folder).adapter as VideoAdapterGrid
        val cell = cards(folder)[0].findViewById<ImageView>(R.id.grid_img_iv) // held by the grid, not only by the task's weak reference
        // The task receives the file's path as bytes and reads the thumbnail from that path.
        val task = VideoImageDownloaderTask(folder, adapter.getItem(0)!!, 0, cell, adapter)
        task.execute(thumb.path.toByteArray())
        // Reading imageByte fails until the task has set it, so the test keeps polling until
        // runCatching succeeds.
        Host.until { runCatching { task.imageByte }.isSuccess }
        assertEquals("frame", String(task.imageByte))
    }

    /**
     * Native graphics mode is needed so drawing fills real pixels that getPixel can read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundedCornersFollowTheViewsSize() {
        val view = RoundRectCornerImageView(Host.app).apply { setImageDrawable(ColorDrawable(Color.RED)) }
        // drawn lays the view out as a square of the given size and draws it into a new bitmap of
        // that size.
        fun drawn(size: Int) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { view.layout(0, 0, size, size); view.draw(Canvas(it)) }
        // The centre of a 100-pixel square must be red before the view is shrunk to 50.
        assertEquals(Color.RED, drawn(100).getPixel(50, 50))
        // Once smaller, its own corner is cut, not filled by the larger outline drawn before.
        assertEquals(Color.TRANSPARENT, drawn(50).getPixel(49, 49))
    }
}
