// Stand-in for Google Mobile Ads' NativeAd (see ../AdRequest.kt): never delivered, as every load fails.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.OnPaidEventListener

/**
 * Only the paid-event setter, whereas the SDK's NativeAd also exposes headline, body and other
 * assets.
 */
abstract class NativeAd {
    abstract fun setOnPaidEventListener(listener: OnPaidEventListener?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
