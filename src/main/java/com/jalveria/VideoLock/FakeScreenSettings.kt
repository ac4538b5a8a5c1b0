/*
 * Lets the user switch a fake lock screen on or off and pick one of three variants, and previews
 * the chosen one in the settings page. Two shared preferences hold the state: a boolean
 * "is_fake_screen_on" and a string "fs_type" holding the variant's label. onCreate restores the
 * switch and preview from those preferences before actionUI attaches the listeners, so restoring
 * does not write back. Toggling the switch flips the boolean and, when it turns on, opens a radio
 * dialog whose selection writes "fs_type" and updates the preview; closing the dialog with no
 * variant stored turns the switch back off.
 */
package com.jalveria.VideoLock

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewStub
import android.view.Window
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalveria.VideoLock.pattern_util.AppUtils
import com.jalveria.VideoLock.support.Util

class FakeScreenSettings : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    var fake_lock_sw_ly: LinearLayout? = null
    var change_fake_screen: LinearLayout? = null
    /**
     * Set to true by onPause whenever the screen is still on when the activity pauses.
     */
    private var isActive = false
    lateinit var fake_screen_sw : Switch
    lateinit var fs_include: ViewStub
    lateinit var fake_screen_desc : TextView
    lateinit var fake_screen_txt: TextView
    lateinit var fake_close_layout: RelativeLayout
    lateinit var fake_bug_layout: RelativeLayout
    lateinit var fake_wait_layout: RelativeLayout
    /**
     * The labels here are the exact strings stored under "fs_type" and matched in createInstance
     * and show_fake_screens_list.
     */
    val fake_screen_list = arrayOf("Virus Warning", "Force close","Waiting screen")
    //********************************** CREATION **********************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.Apptheme(this@FakeScreenSettings)
        setContentView(R.layout.fake_settings)
        // createInstance must run before actionUI: checking the switch there happens while it has
        // no change listener, so the stored flag is not toggled a second time.
        createInstance()
        actionUI()
    }

    private fun createInstance() {
        toolbar = findViewById<Toolbar>(R.id.toolbar_fake)
        fake_lock_sw_ly = findViewById<LinearLayout>(R.id.fake_lock_ly)
        change_fake_screen = findViewById<LinearLayout>(R.id.fake_lock_screen_change)
        fake_screen_txt = findViewById<TextView>(R.id.fake_lock_screen_txt)
        fake_screen_sw = findViewById<Switch>(R.id.fake_lock_sw)
        fs_include = findViewById<ViewStub>(R.id.fake_screen_include)
        fake_screen_desc = findViewById<TextView>(R.id.fake_screen_desc)
        // The stub must be inflated before the three preview layouts below can be found, since
        // they live in the inflated layout. After inflation, setting the stub's visibility is
        // passed on to the inflated view, so the preview starts hidden.
        fs_include.setLayoutResource(R.layout.fake_screen_alert)
        fs_include.inflate()
        fs_include.visibility = View.GONE
        fake_close_layout = findViewById<RelativeLayout>(R.id.fake_close_layout)
        fake_bug_layout = findViewById<RelativeLayout>(R.id.fake_bug_layout)
        fake_wait_layout = findViewById<RelativeLayout>(R.id.fake_wait_layout)
        val fake_wait = findViewById<ImageView>(R.id.fake_wait)
        // Gives the waiting preview icon an oval background with a solid fill and a 5-pixel stroke
        // in a second color.
        val color = Color.parseColor("#03dc13")
        val colorfill = Color.parseColor("#ff0000")
        val gd = GradientDrawable()
        gd.setColor(colorfill)
        gd.shape = GradientDrawable.OVAL
        gd.setStroke(5, color)
        fake_wait.background = gd
        if (Util.getPreference(
                applicationContext,
                "is_fake_screen_on",
                false
            )
        )
        {
            fake_screen_sw.isChecked = true
        }

        // An empty default means no variant has been chosen, which falls through to the else
        // branch below.
        val fsType = Util.getPreference(
            applicationContext,
            "fs_type",
            ""
        )
        // Each known label shows the preview with only its matching layout and description. The
        // else branch leaves the preview hidden from the earlier GONE and shows the prompt text
        // instead.
        when(fsType){
            "Virus Warning" -> {
                fs_include.visibility = View.VISIBLE
                fake_close_layout.visibility = View.GONE
                fake_bug_layout.visibility = View.VISIBLE
                fake_wait_layout.visibility = View.GONE
                fake_screen_txt.text ="Virus Warning"
                fake_screen_desc.setText(getString(R.string.fake_screen_vir))
                fake_screen_desc.visibility = View.VISIBLE
                return
            }
            "Force close" -> {
                fs_include.visibility = View.VISIBLE
                fake_close_layout.visibility = View.VISIBLE
                fake_bug_layout.visibility = View.GONE
                fake_wait_layout.visibility = View.GONE
                fake_screen_txt.text ="Force close"
                fake_screen_desc.setText(getString(R.string.fake_screen_for))
                fake_screen_desc.visibility = View.VISIBLE
            }
            "Waiting screen" -> {
                fs_include.visibility = View.VISIBLE
                fake_close_layout.visibility = View.GONE
                fake_bug_layout.visibility = View.GONE
                fake_wait_layout.visibility = View.VISIBLE
                fake_screen_txt.text ="Waiting screen"
                fake_screen_desc.setText(getString(R.string.fake_screen_time))
                fake_screen_desc.visibility = View.VISIBLE
            }
            else ->{
                fake_close_layout.visibility = View.GONE
                fake_bug_layout.visibility = View.GONE
                fake_wait_layout.visibility = View.GONE
                fake_screen_txt.text ="Select Fake Screen"
                fake_screen_desc.visibility = View.GONE
            }

        }

    }
    //********************************** ACTION **********************************
    private fun actionUI() {

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setTitle(R.string.fake_screen_settings)
        }

        // The up arrow, like the back button, starts MainFragment and finishes this screen.
        toolbar!!.setNavigationOnClickListener {
            startActivity(Intent(applicationContext, MainFragment::class.java))
            finish()
        }
        // Tapping the row sets the switch opposite to the stored flag. This changes the switch
        // only if it disagrees with its current state, and the change listener then does the
        // actual toggle.
        fake_lock_sw_ly!!.setOnClickListener{
            if (Util.getPreference(applicationContext,
                    "is_fake_screen_on",
                    false)){
                fake_screen_sw.isChecked =false
            }else{
                fake_screen_sw.isChecked =true
            }
        }
        // The variant list opens only while the fake screen is enabled; otherwise a toast asks the
        // user to enable it first.
        change_fake_screen!!.setOnClickListener {

            if (Util.getPreference(applicationContext,
                    "is_fake_screen_on",
                    false)){
                show_fake_screens_list()
            }else{
                Toast.makeText(applicationContext,"Please enable fake screen",Toast.LENGTH_LONG).show()
            }
        }
        // The stored preference, not the switch state, decides the toggle
        fake_screen_sw.setOnCheckedChangeListener{compoundButton: CompoundButton, b: Boolean ->

            if (Util.getPreference(applicationContext,
                    "is_fake_screen_on",
                    false)){
                Util.setPreference(
                    applicationContext,
                    "is_fake_screen_on",
                    false
                )
            }else{
                Util.setPreference(
                    applicationContext,
                    "is_fake_screen_on",
                    true
                )
                show_fake_screens_list()
            }
        }
    }

    private fun show_fake_screens_list() {
        // -1 matches no branch below, so no radio button is preselected when "fs_type" is empty or
        // unknown.
        var checkedItem =-1

        when(Util.getPreference(applicationContext,"fs_type","")){
            "Virus Warning"->{checkedItem=0}
            "Force close"->{checkedItem=1}
            "Waiting screen"->{checkedItem=2}
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fakescreen_types)
        val radioButton: RadioButton
        val radioGroup: RadioGroup = dialog.findViewById(R.id.radio_group)
        // The index is used as a child position in the radio group, so the buttons must sit in the
        // group in the same order as the labels. Example: "Force close" gives 1, so the second
        // child is checked.
        when (checkedItem) {
            0 -> {
                radioButton = dialog.findViewById<RadioButton>(radioGroup.getChildAt(checkedItem).getId())
                radioButton.isChecked = true
            }
            1 -> {
                radioButton = dialog.findViewById<RadioButton>(radioGroup.getChildAt(checkedItem).getId())
                radioButton.isChecked = true
            }
            2 -> {
                radioButton = dialog.findViewById<RadioButton>(radioGroup.getChildAt(checkedItem).getId())
                radioButton.isChecked = true
            }
        }
        // Turn the switch back off when the dialog closes without a chosen screen
        dialog.setOnDismissListener(DialogInterface.OnDismissListener() {
            kotlin.run {
                if (Util.getPreference(applicationContext,"fs_type","").equals("",true)){
                    fake_screen_sw.isChecked = false
                }
            }

        })
        // This listener is attached after the preselection above, so restoring the checked button
        // does not rewrite the preference. Each branch writes the label to "fs_type" and shows the
        // same preview as the matching createInstance branch. The dialog stays open after a
        // choice.
        radioGroup.setOnCheckedChangeListener(
            RadioGroup.OnCheckedChangeListener { group, checkedId ->
                if (checkedId == R.id.fake_screen_rb1) {
                    fs_include.visibility = View.VISIBLE
                    fake_close_layout.visibility = View.GONE
                    fake_bug_layout.visibility = View.VISIBLE
                    fake_wait_layout.visibility = View.GONE
                    fake_screen_txt.text ="Virus Warning"
                    Util.setPreference(applicationContext,"fs_type","Virus Warning")
                    fake_screen_desc.setText(getString(R.string.fake_screen_vir))
                    fake_screen_desc.visibility = View.VISIBLE
                } else if (checkedId == R.id.fake_screen_rb2) {

                    fs_include.visibility = View.VISIBLE
                    fake_close_layout.visibility = View.VISIBLE
                    fake_bug_layout.visibility = View.GONE
                    fake_wait_layout.visibility = View.GONE
                    fake_screen_txt.text ="Force close"
                    Util.setPreference(applicationContext,"fs_type","Force close")

                    fake_screen_desc.setText(getString(R.string.fake_screen_for))
                    fake_screen_desc.visibility = View.VISIBLE

                } else if (checkedId == R.id.fake_screen_rb3){
                    fs_include.visibility = View.VISIBLE
                    fake_close_layout.visibility = View.GONE
                    fake_bug_layout.visibility = View.GONE
                    fake_wait_layout.visibility = View.VISIBLE
                    fake_screen_txt.text ="Waiting screen"
                    Util.setPreference(applicationContext,"fs_type","Waiting screen")

                    fake_screen_desc.setText(getString(R.string.fake_screen_time))
                    fake_screen_desc.visibility = View.VISIBLE

                }
            }
        )
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
    }
    //********************************** PAUSE **********************************
    override fun onPause() {
        super.onPause()
        // If the pause happens because the screen turned off, finishAffinity closes this activity
        // and those below it in the same task.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isScreenOn = pm.isScreenOn
        if (!isScreenOn) {
            finishAffinity()
        } else {
            isActive = true
        }
    }
    //********************************** BACK PRESS **********************************
    override fun onBackPressed() {
        try {
            // Any exception from starting MainFragment is caught and printed, and in that case
            // this screen is not finished.
            val i = Intent(applicationContext, MainFragment::class.java)
            startActivity(i)
            finish()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun onpause() {}
}
