/*
 * Room queries on the mod table. Favorites are rows whose fav flag is stored as 1, and insert
 * replaces any row with the same title.
 */
package com.master.lui.oneblock.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.master.lui.oneblock.model.Mod

@Dao
abstract class DbDao {

    @Query("SELECT * FROM mod where fav == 1")
    abstract fun getFavs(): List<Mod>?

    @Query("SELECT * FROM mod WHERE title like :id")
    abstract fun getItem(id: String): Mod?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(item: Mod)

    /**
     * Room matches the row to delete by its primary key, title.
     */
    @Delete
    abstract fun delete(item: Mod)

}
