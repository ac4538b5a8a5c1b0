/*
 * Settings row data: a title, a subtitle and a toggle-switch flag.
 */
package com.jalveria.VideoLock.bean

class SettingListBean(
    var titleString: String,
    var subTitleString: String,
    var isToggleSwitch: Boolean
)
