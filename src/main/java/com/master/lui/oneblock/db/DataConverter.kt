/*
 * Converts Mod's Download and Image lists to JSON text for a single column and back, using Gson.
 */
package com.master.lui.oneblock.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Image

class DataConverter {

    @TypeConverter
    fun fromDownloads(list: ArrayList<Download>?): String {
        return Gson().toJson(list)
    }

    /**
     * The TypeToken keeps the element type, which erasure would otherwise lose, so elements come
     * back as Download objects and not as untyped maps.
     */
    @TypeConverter
    fun toDownloads(data: String?): ArrayList<Download>? {
        return Gson().fromJson(
            data,
            object : TypeToken<ArrayList<Download>?>() {}.type
        )
    }

    @TypeConverter
    fun fromImages(list: ArrayList<Image>?): String {
        return Gson().toJson(list)
    }

    @TypeConverter
    fun toImages(data: String?): ArrayList<Image>? {
        return Gson().fromJson(
            data,
            object : TypeToken<ArrayList<Image>?>() {}.type
        )
    }

}
