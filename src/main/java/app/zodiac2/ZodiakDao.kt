/*
 * Room queries on the zodiak table: a lookup by each of four date columns, plus reading, counting,
 * clearing and bulk-inserting rows.
 */
package app.zodiac2

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.zodiac.HoroscopeEntity

/**
 * Access to the `zodiak` table; ZodiakDaoImpl is its implementation.
 */
@Dao
interface ZodiakDao {
    /**
     * Each finder returns the first row whose date column matches, or null when none does; with no
     * order by, which of several matching rows comes back is not fixed.
     */
    @Query("select * from zodiak where dateYesterday = ? limit 1")
    fun findByDateYesterday(date: String?): HoroscopeEntity?

    @Query("select * from zodiak where dateToday = ? limit 1")
    fun findByDateToday(date: String?): HoroscopeEntity?

    @Query("select * from zodiak where dateTomorrow = ? limit 1")
    fun findByDateTomorrow(date: String?): HoroscopeEntity?

    @Query("select * from zodiak where dateTomorrow02 = ? limit 1")
    fun findByDateTomorrow02(date: String?): HoroscopeEntity?

    @Query("select * from zodiak")
    fun getAll(): List<HoroscopeEntity>

    @Query("select count(*) from zodiak")
    fun count2(): Int

    @Query("delete from zodiak")
    fun deleteAll()

    /**
     * REPLACE makes a row whose key clashes with an existing one overwrite it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg entities: HoroscopeEntity)
}
