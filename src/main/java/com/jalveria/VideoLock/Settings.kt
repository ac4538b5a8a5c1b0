/*
 * Builds the settings screen: it reads saved on/off flags, turns them into a fixed list of eight
 * rows, and shows them in a RecyclerView through SettingAdapter, which is also given the
 * fingerprint manager. onCreate applies the theme, gets the fingerprint service on API 23 and
 * later, and then calls createInstance, which sets up the toolbar, reads the preferences and
 * passes them to actionUI to build the list. Both toolbar navigation and Back start MainFragment
 * and finish this screen instead of returning to the previous one. onPause closes the whole task
 * when the screen is off.
 */
package com.jalveria.VideoLock

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalveria.VideoLock.adapter.SettingAdapter
import com.jalveria.VideoLock.bean.SettingListBean
import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Util

class Settings : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var fingerprintManager: FingerprintManager
    private var isActive: Boolean = false
    private var listView: RecyclerView? = null
    /**
     * Rows are only appended, in actionUI, and this same list is handed to the adapter, so a row's
     * position is the order of its add call.
     */
    private val dataItem = ArrayList<SettingListBean>()

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the views are inflated with it.
        AppUtils.Apptheme(this)
        setContentView(R.layout.settings)

        // FingerprintManager and FINGERPRINT_SERVICE exist only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = this
                .getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        }
        createInstance()

    }


    private fun createInstance() {
        toolbar = findViewById(R.id.toolbar_setting)
        toolbar.title = getString(R.string.settings)
        listView = findViewById(R.id.list_item)
        setSupportActionBar(toolbar)

        // This title replaces the string-resource title set on the toolbar above.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.title = "Settings"
        }
        // Tapping the navigation icon does the same as Back: it opens MainFragment and closes this
        // screen.
        toolbar.setNavigationOnClickListener {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }

        // Each flag is read with false as the default value, so a key that was never saved shows
        // as off.
        val isFingerPrint = Util.getPreference(applicationContext, "is_fingerPrint", false)
        val isPatternLock = Util.getPreference(applicationContext, "is_patternLock", false)
        val isRecycler = Util.getPreference(applicationContext, "is_recycler", false)
        val isStealthMode = Util.getPreference(applicationContext, "is_stealthMode", false)
        val isVibrateMode = Util.getPreference(applicationContext, "is_vibrateMode", false)
        val isPatternVisible = Util.getPreference(applicationContext, "is_pattern_visible", false)
        actionUI(
            isFingerPrint,
            isPatternLock,
            isStealthMode,
            isVibrateMode,
            isActive,
            isPatternVisible,
            isRecycler
        )
    }

    private fun actionUI(
        isFinger: Boolean,
        isPattern: Boolean,
        isStealthMode: Boolean,
        isVibrateMode: Boolean,
        isActive: Boolean,
        isPatternVisible: Boolean,
        isRecycler: Boolean
    ) {
        // Row order is pattern lock, touch vibrate, recycle bin, fingerprint, pattern visible,
        // change password, recovery email, about. The last three are always passed false because
        // they have no saved flag.
        dataItem.add(
            SettingListBean(
                getString(R.string.pattern_lock),
                getString(R.string.pattern_lock_sub),
                isPattern
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.touch_vibrate),
                getString(R.string.touch_vibrate_sub),
                isVibrateMode
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.recycle_bin),
                getString(R.string.recycle_bin_sub),
                isRecycler
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.finger_print),
                getString(R.string.finger_print_sub),
                isFinger
            )
        )

        dataItem.add(
            SettingListBean(
                getString(R.string.pref_title_pattern_visible),
                getString(R.string.pattern_visible_sub),
                isPatternVisible
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.change_password),
                getString(R.string.change_pswd_sub),
                false
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.recovery_email),
                getString(R.string.recover_email_sub),
                false
            )
        )
        dataItem.add(
            SettingListBean(
                getString(R.string.about_us),
                getString(R.string.app_name),
                false
            )
        )


        // The adapter gets dataItem itself, not a copy made here.
        val adapter = SettingAdapter(this, dataItem, fingerprintManager)
        listView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listView!!.itemAnimator = DefaultItemAnimator()
        // Fixed size tells RecyclerView that its own size does not change with adapter content,
        // and nested scrolling is turned off on the next line.
        listView!!.setHasFixedSize(true)
        listView!!.isNestedScrollingEnabled = false
        listView!!.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * If the screen is off when this activity pauses, finishAffinity closes it together with the
     * activities below it in the task that share its affinity. Otherwise isActive is only set to
     * true.
     */
    override fun onPause() {
        super.onPause()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = powerManager.isScreenOn
        if (!isScreenOn) {
            finishAffinity()
        } else {
            isActive = true
        }
    }

    /**
     * Back always opens MainFragment and finishes this screen. Any exception from starting it is
     * printed and the screen stays open.
     */
    override fun onBackPressed() {
        try {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
