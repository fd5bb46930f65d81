// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no version on Maven Central has the API
// this app calls, and there is no ad network here. Every load answers "no fill".
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
