package com.jalveria.VideoLock

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jalveria.VideoLock.host.MediaStoreProvider
import com.jalveria.VideoLock.numberkeyboard.NumberKeyboard
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.support.Util
import me.zhanghai.android.patternlock.PatternView
import com.jalveria.VideoLock.host.MailServer
import com.jalveria.VideoLock.support.Common
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import com.jalveria.VideoLock.host.AndroidKeyStoreProvider
import java.io.File
import java.security.Security

/** The host's part, as a device and its user give it: external storage, the grants a user gives and the key store. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun prepare(): File {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Robolectric keeps this folder from one test to the next: each starts with empty storage.
        val dir = ShadowEnvironment.addExternalDir("sdcard").apply { deleteRecursively(); mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath()) // one storage: the app's folders and the media
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.USE_FINGERPRINT
        )
        Common.mail_URL = MailServer.url
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        return dir
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits, bounded, for work on background threads (AsyncTask, OkHttp, Glide) and what it posts back. */
    fun until(done: () -> Boolean) {
        repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
        error("timed out")
    }

    /** Home, as the app opens it once unlocked. */
    fun home(): MainFragment = Robolectric.buildActivity(MainFragment::class.java).setup().get().also { idle() }

    /** Builds the activity that [from] started last, as the system would. */
    fun next(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity
            ?: shadowOf(app).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun keys(activity: Activity, digits: String) {
        val pad = activity.findViewById<NumberKeyboard>(R.id.numberKeyboard)
        digits.forEach { d -> views(pad).first { it is Button && it.text.toString() == d.toString() }.performClick() }
        idle()
    }

    /** Pattern cells 0..8, row by row. */
    fun cells(vararg n: Int): List<PatternView.Cell> = n.map { PatternView.Cell.of(it / 3, it % 3) }

    /** What SetPatternActivity stores once a pattern is confirmed. */
    fun patternChosen(cells: List<PatternView.Cell>) {
        PatternLockUtils.setPattern(cells, app)
        Util.setPreference(app, "is_patternLock", true)
        Util.setPreference(app, "is_patternDrawn", true)
    }

    /** A finger drawn across [cells] of the pattern screen's PatternView. */
    fun draw(screen: Activity, cells: List<PatternView.Cell>) {
        val view = screen.findViewById<PatternView>(R.id.pl_pattern)
        val w = (view.width - view.paddingLeft - view.paddingRight) / 3f
        val h = (view.height - view.paddingTop - view.paddingBottom) / 3f
        fun touch(action: Int, cell: PatternView.Cell) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            view.paddingLeft + (cell.column + 0.5f) * w, view.paddingTop + (cell.row + 0.5f) * h, 0))
        touch(MotionEvent.ACTION_DOWN, cells.first())
        cells.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, cells.last())
        idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View): List<String> =
        views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }
}
