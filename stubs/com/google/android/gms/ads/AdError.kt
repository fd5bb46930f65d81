// Stand-in for Google Mobile Ads' AdError and LoadAdError (see AdRequest.kt).
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

/**
 * Only a message here; the SDK's AdError also carries a code, domain and cause.
 */
open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message) {
    companion object {
        /** There is no ad network: answers "no fill" on the main thread, after the load call returns. */
        internal fun postNoFill(onFailed: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post { onFailed(LoadAdError("No fill.")) }
        }
    }
}
