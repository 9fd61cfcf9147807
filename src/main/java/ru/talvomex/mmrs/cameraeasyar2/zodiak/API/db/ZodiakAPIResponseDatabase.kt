/*
 * Room database with one table of HoroscopeEntity rows at schema version 1, read and written
 * through the ZodiakDao it returns.
 */
package ru.talvomex.mmrs.cameraeasyar2.zodiak.API.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.zodiac.HoroscopeEntity
import app.zodiac2.ZodiakDao

@Database(entities = [HoroscopeEntity::class], version = 1, exportSchema = false)
abstract class ZodiakAPIResponseDatabase : RoomDatabase() {
    abstract fun getResponseDao(): ZodiakDao
}
