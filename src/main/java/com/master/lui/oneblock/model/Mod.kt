/*
 * One mod as both a Room row and a network payload, keyed by title, with list fields stored
 * through DataConverter and a display URL derived from image.
 */
package com.master.lui.oneblock.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity()
class Mod : Serializable {
    /**
     * Title is the primary key, so inserting a Mod with an existing title replaces that row.
     */
    @PrimaryKey(autoGenerate = false)
    var title: String = ""

    var category: String = ""
    var image: String = ""


    var type: String = ""
    var post: String = ""
    var views: String = ""
    var rates: String = ""
    var patch: String = ""


    var cookie: String = ""
    var support: String = ""
    var text: String? = null


    var images: ArrayList<Image>? = null
    var downloads: ArrayList<Download>? = null

    /**
     * Room stores this as 1 or 0, and DbDao.getFavs selects the rows where it is 1.
     */
    var fav: Boolean = false

    var position: Int = 0


    var url: String = ""

    // Relative image paths get the "https:/" prefix, except for custom mods
    val imageUrl: String
        get() {
            return if (url.contains("custom.mod") || image.contains("https:/")) {
                image;
            } else {
                "https:/$image"
            }
        }

}
