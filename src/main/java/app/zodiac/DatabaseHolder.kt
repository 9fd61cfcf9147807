/*
 * Opens the shared Room database on first request and keeps it in a companion field, and formats
 * the current date as day.month.year.
 */
package app.zodiac

import android.util.Log
import androidx.room.Room
import java.text.SimpleDateFormat
import java.util.Calendar
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.zodiak.API.db.ZodiakAPIResponseDatabase

class DatabaseUtils private constructor(){
    companion object{
        fun formatToday():String{
            val calendar = Calendar.getInstance()
            val date = calendar.time
            calendar.add(Calendar.DAY_OF_YEAR, 0)
            val newDate = calendar.time
            return SimpleDateFormat("dd.MM.yyyy").format(newDate)
        }

        /**
         * Builds the database only while the field is null, with the current activity as context;
         * with no activity the field stays null and null is returned.
         */
        fun getDatabase(): ZodiakAPIResponseDatabase? {
            if(database == null){
                Log.w("ZODIAK", "DB WILL OPEN")
                MyApp.currentActivity?.get()?.apply {
                    database = Room.databaseBuilder(
                        this,
                        ZodiakAPIResponseDatabase::class.java, "zodiak"
                    )
                        .build()
                }
            }
            return database
        }
        @JvmField var database : ZodiakAPIResponseDatabase? = null
    }
}
