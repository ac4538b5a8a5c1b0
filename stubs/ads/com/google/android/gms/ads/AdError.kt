// Stand-in for the Google Mobile Ads SDK (not served here): no ad ever fills.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)
