/*
 * Each function fetches the update info asynchronously and acts only in its success listener, so a
 * failed query does nothing. The start functions go through startIf. It launches the flow for the
 * given type only when the reported availability matches and that type is allowed, and every flow
 * uses one request code. The flexible resume check instead completes an install whose download has
 * finished.
 */
package com.jalveria.VideoLock.support

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Play in-app updates. The first two start an update when one is available; the OnResume ones
 * pick up an immediate update left running, or install a downloaded flexible one.
 */
object InAppUpdate {
    private const val UPDATE_REQUEST_CODE = 530

    fun setImmediateUpdate(appUpdateManager: AppUpdateManager, activity: Activity) {
        startIf(appUpdateManager, activity, AppUpdateType.IMMEDIATE, UpdateAvailability.UPDATE_AVAILABLE)
    }

    fun setFlexibleUpdate(appUpdateManager: AppUpdateManager, activity: Activity) {
        startIf(appUpdateManager, activity, AppUpdateType.FLEXIBLE, UpdateAvailability.UPDATE_AVAILABLE)
    }

    fun setImmediateUpdateOnResume(appUpdateManager: AppUpdateManager, activity: Activity) {
        // On resume, the availability looked for is an update already in progress, so a running
        // immediate update is resumed rather than a new one being started.
        startIf(appUpdateManager, activity, AppUpdateType.IMMEDIATE,
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
    }

    fun setFlexibleUpdateOnResume(appUpdateManager: AppUpdateManager, activity: Activity) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate()
            }
        }
    }

    private fun startIf(appUpdateManager: AppUpdateManager, activity: Activity, type: Int, availability: Int) {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == availability && info.isUpdateTypeAllowed(type)) {
                appUpdateManager.startUpdateFlowForResult(info, type, activity, UPDATE_REQUEST_CODE)
            }
        }
    }
}
