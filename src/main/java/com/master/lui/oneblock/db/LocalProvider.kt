/*
 * Opens the shared database when constructed, then forwards favorite reads, inserts and deletes to
 * its DAO.
 */
package com.master.lui.oneblock.db

import android.content.Context
import com.master.lui.oneblock.model.Mod

class LocalProvider {

    var context: Context
    var dataBase: DataBase

    constructor(context: Context) {
        this.context = context
        this.dataBase = DataBase.getDatabase(this.context);
    }

    fun getFavs(): ArrayList<Mod> {
        val favorites = dataBase.getDbDao().getFavs()
        // Copies the result into a new ArrayList, and a null result becomes an empty list, so
        // callers always get a list they can modify.
        return if (favorites != null) ArrayList(favorites) else ArrayList()
    }

    fun insert(item: Mod) {
        dataBase.getDbDao().insert(item)
    }

    fun delete(item: Mod) {
        dataBase.getDbDao().delete(item)
    }
}
