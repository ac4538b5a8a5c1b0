/*
 * Keeps one AppOpenAd and an in-flight flag as process-wide state. onCreate initialises Mobile Ads
 * and starts the first load. showAdIfAvailable either reports completion at once, or shows the
 * held ad and reports completion when the ad is dismissed or fails to show. On each of these
 * paths, the caller's listener is called once and the next load is requested.
 */
package com.jalveria.VideoLock.support

import android.app.Activity
import android.app.Application
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.jalveria.VideoLock.R

/**
 * Holds at most one app-open ad. It is requested at start and again after each show; with no ad
 * in hand showAdIfAvailable completes at once.
 */
class MyApplication : Application() {
    private var appOpenAd: AppOpenAd? = null
    private var isLoadingAd = false

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this) {}
        loadAd(this)
    }

    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        val ad = appOpenAd
        if (ad == null) {
            onShowAdCompleteListener.onShowAdComplete()
            loadAd(activity)
            return
        }
        // The reference is dropped before showing, so the same ad is never shown twice.
        appOpenAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                onShowAdCompleteListener.onShowAdComplete()
                loadAd(activity)
            }
        }
        ad.show(activity)
    }

    private fun loadAd(context: Context) {
        // A load is skipped while another is running or an ad is already held. This way the calls
        // from the callbacks and from showAdIfAvailable do not start a second request.
        if (isLoadingAd || appOpenAd != null) {
            return
        }
        isLoadingAd = true
        AppOpenAd.load(context, getString(R.string.open_full_ads), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isLoadingAd = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Clearing the flag on failure lets the next showAdIfAvailable call request
                    // again. Nothing here retries on its own.
                    isLoadingAd = false
                }
            })
    }
}
