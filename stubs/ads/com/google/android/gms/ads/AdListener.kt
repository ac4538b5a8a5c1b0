// Stand-in for the Google Mobile Ads SDK (not served here): no ad ever fills.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}
