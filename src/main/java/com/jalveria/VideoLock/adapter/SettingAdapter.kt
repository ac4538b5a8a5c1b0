/*
 * Binds a fixed-order list of SettingListBean rows into a settings RecyclerView, choosing each
 * row's behaviour by its adapter position rather than by the bean's contents. Positions 0 to 4
 * show a Switch whose change listener stores a boolean preference through Util.setPreference.
 * Position 3 is the fingerprint row, which appears only on API 23 or later when fingerprint
 * hardware is present. Tapping rows 5 to 7 starts another activity and then finishes the host,
 * which is cast to Settings, so mContext must be a Settings activity.
 */
package com.jalveria.VideoLock.adapter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalveria.VideoLock.About_us
import com.jalveria.VideoLock.ChangePassword
import com.jalveria.VideoLock.R
import com.jalveria.VideoLock.RevoceryEmail
import com.jalveria.VideoLock.Settings
import com.jalveria.VideoLock.bean.SettingListBean
import com.jalveria.VideoLock.pattern_lock.SetPatternActivity
import com.jalveria.VideoLock.pattern_util.PatternLockUtils
import com.jalveria.VideoLock.support.Common
import com.jalveria.VideoLock.support.Util

import java.util.ArrayList

class SettingAdapter(
	private val mContext: Context,
	dataList: ArrayList<SettingListBean>,
	private val fingerprintManager: FingerprintManager
) :
	RecyclerView.Adapter<SettingAdapter.SettingHolder>() {

	/**
	 * Holds the caller's own list, assigned in init rather than copied, so its order must match
	 * the position branches in onBindViewHolder.
	 */
	private var listName = ArrayList<SettingListBean>()

	init {
		this.listName = dataList
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_setting, parent, false)
		return SettingHolder(view)
	}

	override fun onBindViewHolder(holder: SettingHolder, position: Int) {
		// Position indexes listName directly, so row 3 is always treated as the fingerprint row
		// whatever its bean says.
		val settingBean = listName[position]

		holder.listNameTxt.text = settingBean.titleString
		holder.listSubNameTxt.text = settingBean.subTitleString

		when (position) {

			0 -> {
				holder.toggleSwitch.visibility = View.VISIBLE

				// The saved state is applied before this bind attaches its listener, so this
				// assignment does not trigger this bind's preference write.
				if (settingBean.isToggleSwitch) {
					holder.toggleSwitch.isChecked = true
				}

				// With no stored pattern, flipping the switch either way saves nothing. Instead it
				// opens SetPatternActivity and closes Settings.
				holder.toggleSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->

					if (PatternLockUtils.hasPattern(mContext)) {
						if (isChecked) {
							Util.setPreference(mContext, "is_patternLock", true)
						} else {
							Util.setPreference(mContext, "is_patternLock", false)
						}
					} else {
						// The shared Common flag is set before the launch and is not reset by this
						// adapter.
						Common.is_fake_screen_needed = true

						val intent = Intent(mContext, SetPatternActivity::class.java)
						// NEW_TASK is added because startActivity is called on a plain Context
						// reference.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						mContext.startActivity(intent)
						(mContext as Settings).finish()
					}
				}
			}

			1 -> {
				holder.toggleSwitch.visibility = View.VISIBLE

				if (settingBean.isToggleSwitch) {
					holder.toggleSwitch.isChecked = true
				}

				holder.toggleSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
					if (isChecked) {
						Util.setPreference(mContext, "is_vibrateMode", true)
					} else {
						Util.setPreference(mContext, "is_vibrateMode", false)
					}
				}
			}

			2 -> {
				holder.toggleSwitch.visibility = View.VISIBLE

				if (settingBean.isToggleSwitch) {
					holder.toggleSwitch.isChecked = true
				}

				holder.toggleSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
					if (isChecked) {
						Util.setPreference(mContext, "is_recycler", true)
					} else {
						Util.setPreference(mContext, "is_recycler", false)
					}
				}
			}

			3 -> {

				// FingerprintManager queries are only made from API 23 (M). On older devices the
				// whole row is hidden.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Any exception from the fingerprint calls is printed, and the row keeps
					// whatever visibility it already had.
					try {

						if (!fingerprintManager.isHardwareDetected) {

							// Device doesn't support fingerprint authentication
							holder.settingRow.visibility = View.GONE
						} else {
							holder.settingRow.visibility = View.VISIBLE
							holder.toggleSwitch.visibility = View.VISIBLE

							if (settingBean.isToggleSwitch) {
								holder.toggleSwitch.isChecked = true
							}

							holder.toggleSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
								if (isChecked) {
									// Turning the switch on needs both the USE_FINGERPRINT
									// permission and at least one enrolled fingerprint. If either
									// is missing, a toast is shown and the switch is reset to off.
									// That reset fires this listener again with isChecked false,
									// which stores false.
									if (ActivityCompat.checkSelfPermission(
											mContext,
											Manifest.permission.USE_FINGERPRINT
										) != PackageManager.PERMISSION_GRANTED
									) {
										Toast.makeText(
											mContext, R.string.no_finger_print_permission,
											Toast.LENGTH_LONG
										).show()
										holder.toggleSwitch.isChecked = false
									} else {
										if (!fingerprintManager.hasEnrolledFingerprints()) {
											Toast.makeText(
												mContext, R.string.atleast_one_finger_print_required,
												Toast.LENGTH_LONG
											).show()
											holder.toggleSwitch.isChecked = false
										} else {
											Util.setPreference(mContext, "is_fingerPrint", true)
										}
									}
								} else {
									// Switching off always stores false, with no permission check.
									Util.setPreference(mContext, "is_fingerPrint", false)
								}
							}
						}
					} catch (e: Exception) {
						e.printStackTrace()
					}

				} else {
					holder.settingRow.visibility = View.GONE
				}
			}

			4 -> {
				holder.toggleSwitch.visibility = View.VISIBLE

				if (settingBean.isToggleSwitch) {
					holder.toggleSwitch.isChecked = true
				}

				holder.toggleSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
					if (isChecked) {
						Util.setPreference(mContext, "is_pattern_visible", true)
					} else {
						Util.setPreference(mContext, "is_pattern_visible", false)
					}
				}
			}
		}

		// Every row gets this click listener, but only positions 5, 6 and 7 act on it. The
		// position used is the one captured when the row was bound.
		holder.settingRow.setOnClickListener {
			when (position) {
				5 -> {
					val intent_change = Intent(mContext, ChangePassword::class.java)
					intent_change.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					mContext.startActivity(intent_change)
					(mContext as Settings).finish()
				}

				6 -> {
					val intent = Intent(mContext, RevoceryEmail::class.java)
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					intent.putExtra("is_from_settings", true)
					mContext.startActivity(intent)
					(mContext as Settings).finish()
				}

				7 -> {
					// Unlike rows 5 and 6, no NEW_TASK flag is added here. This relies on mContext
					// being an Activity, as the Settings cast below already assumes.
					val intent = Intent(mContext, About_us::class.java)
					intent.putExtra("from", "settings")
					mContext.startActivity(intent)
					(mContext as Settings).finish()
				}
			}
		}
	}

	/**
	 * The row count follows the list size. Any position above 7 shows only its title and subtitle.
	 */
	override fun getItemCount(): Int {
		return listName.size
	}

	/**
	 * settingRow is the row's parent layout. It holds the click target for every row,
	 * not only the fingerprint row.
	 */
	inner class SettingHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		/**
		 * The views are looked up once per holder, so each bind only updates text, visibility and
		 * listeners.
		 */
		val listNameTxt: TextView
		val toggleSwitch: Switch
		val listSubNameTxt: TextView
		private val view: View
		val settingRow: LinearLayout

		init {
			listNameTxt = itemView.findViewById(R.id.title_setting)
			toggleSwitch = itemView.findViewById(R.id.settings_lock)
			listSubNameTxt = itemView.findViewById(R.id.subTitle_setting)
			view = itemView.findViewById(R.id.settings_view)
			settingRow = itemView.findViewById(R.id.setting_parent_linear)
		}
	}
}
