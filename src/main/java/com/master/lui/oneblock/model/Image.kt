/*
 * Wraps one image URL, stored inside Mod as JSON.
 */
package com.master.lui.oneblock.model

import java.io.Serializable

class Image : Serializable {
    val url: String = ""
}
