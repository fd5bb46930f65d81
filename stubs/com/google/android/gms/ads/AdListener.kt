// Stand-in for Google Mobile Ads' AdListener (see AdRequest.kt).
package com.google.android.gms.ads

/**
 * Only the failure callback; the SDK's AdListener also has load, open, close and click callbacks.
 */
abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
