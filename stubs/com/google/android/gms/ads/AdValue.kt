// Stand-in for Google Mobile Ads' AdValue and OnPaidEventListener (see AdRequest.kt).
package com.google.android.gms.ads

/**
 * Empty, whereas the SDK's AdValue carries the value in micros, a currency code and a precision.
 */
class AdValue

interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}
