/*
 * Download entry, stored inside Mod as JSON; length can be set only within this class.
 */
package com.master.lui.oneblock.model

import java.io.Serializable

class Download : Serializable {
    val title: String = ""
    val url: String = ""

    var download = false
    var length: Long = 0
        private set
    val fileName:String="";
}
