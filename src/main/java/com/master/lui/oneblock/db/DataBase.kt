/*
 * Keeps one process-wide Room database holding the Mod table, built on first use and shared by
 * every caller through getDatabase. DataConverter lets Room store Mod's list fields as text
 * columns.
 */
package com.master.lui.oneblock.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.master.lui.oneblock.model.Mod

@Database(entities = [Mod::class], version = 4, exportSchema = false)
@TypeConverters(DataConverter::class)
abstract class DataBase : RoomDatabase() {

    abstract fun getDbDao(): DbDao

    companion object {
        @Volatile
        private var instance: DataBase? = null

        /**
         * Double-checked locking: the unlocked read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads that both saw null from each
         * building one.
         */
        fun getDatabase(context: Context): DataBase {
            if (instance != null) {
                return instance!!
            }
            synchronized(this) {
                instance?.let { return it }
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    DataBase::class.java,
                    "database"
                )
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()

                return instance!!
            }
        }

    }
}
