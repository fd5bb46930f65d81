// Stand-in for Google Mobile Ads' AdLoader (native ads, see AdRequest.kt): a load always fails with "no fill".
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val listener: AdListener?) {

    fun loadAd(request: AdRequest) {
        LoadAdError.postNoFill { listener?.onAdFailedToLoad(it) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: AdListener? = null

        /**
         * The listener is dropped, whereas the SDK keeps it to hand over loaded native ads.
         */
        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = this

        fun withAdListener(listener: AdListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
