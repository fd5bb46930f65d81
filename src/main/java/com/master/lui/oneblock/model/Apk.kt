/*
 * Holds an app's url, name and icon, each empty by default.
 */
package com.master.lui.oneblock.model

class Apk {
    var url: String = ""
    var name: String = ""
    var icon: String = ""

}
