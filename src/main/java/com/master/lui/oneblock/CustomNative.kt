/*
 * Mutable holder for a fallback ad passed to loadNativeAd's listener; every field defaults to
 * empty.
 */
package com.master.lui.oneblock

class CustomNative {
    var image: String = ""
    var title: String = ""
    var desc: String = ""
    var buttonText: String = ""
    var url: String = ""
}
