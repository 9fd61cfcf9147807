/*
 * Runs one of eight deferred tasks chosen by the action number, casting the nullable target to
 * what that task needs. The tasks start an animator, refresh a debug badge, hide a layout or
 * label, remove an observer, set a bottom sheet's state, invoke a callback, or store a
 * HoroscopeEntity. The storage branch lazily builds the shared Room database in DatabaseUtils from
 * the current activity and reuses it afterwards. It then inserts through the generated DAO's
 * insertion adapter inside an explicit transaction.
 */
package app.listeners

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.zodiak.API.db.ZodiakAPIResponseDatabase
import ru.talvomex.mmrs.removeObserve
import app.camera.ui.CameraBottomSheetDialog
import app.zodiac.DatabaseUtils
import app.zodiac.HoroscopeEntity
import app.zodiac2.ZodiakDaoImpl

class DispatchRunnable(
    val action: Int,
    val target: Any?
): Runnable {

    override fun run() {
        when (action) {
            2 -> {
                val control = this.target as AnimatedControl
                control.animator.start()
            }

            3 -> {
                val activity: CameraActivity = this.target as CameraActivity
                activity.updateDebugBadge()
            }

            4 -> {
                val layout = this.target as FrameLayout
                layout.visibility = View.GONE
            }

            5 -> {
                // The cast is to a nullable type, so a null target means nothing is hidden instead
                // of a crash.
                val label: View? = this.target as TextView?
                label?.visibility = View.INVISIBLE
            }

            6 -> {
                // Only the Observer type is checked by this cast; its generic argument is not
                // verified at runtime.
                val subscriber = this.target as Observer<in Any>
                "ACTION_ALL".removeObserve(subscriber)
            }

            7 -> {
                val dialog = this.target as CameraBottomSheetDialog
                dialog.bottomSheetBehavior?.state = 3
            }

            8 -> {
                val callBack = this.target as () -> Unit
                callBack.invoke()
            }

            else -> {
                // Every action outside 2 to 8, including 0 and 1, is treated as a horoscope
                // insert.
                val horoscope = this.target as HoroscopeEntity
                val database: ZodiakAPIResponseDatabase?
                if (DatabaseUtils.database == null) {
                    Log.w("ZODIAK", "DB WILL OPEN")
                    val activityRef = MyApp.currentActivity
                    val act = activityRef?.get() as Activity?
                    if (act != null) {
                        DatabaseUtils.database = Room.databaseBuilder(
                            act,
                            ZodiakAPIResponseDatabase::class.java, "zodiak"
                        ).build()
                        database = DatabaseUtils.database
                    } else {
                        database = null
                    }
                } else {
                    database = DatabaseUtils.database
                }
                val dao = database?.getResponseDao()
                if (dao != null) {
                    // Inserts the entity inside a Room transaction of the generated DAO
                    val entities = arrayOf(horoscope)
                    // The DAO is cast to its generated implementation to reach its database and
                    // insertion adapter directly.
                    val daoImpl = dao as ZodiakDaoImpl
                    val db: RoomDatabase = daoImpl.__db
                    // Room rejects this blocking transaction if the calling thread is already
                    // inside a suspending one.
                    db.assertNotSuspendingTransaction()
                    db.beginTransaction()
                    try {
                        daoImpl.__insertionAdapterOfHoroscopeEntity.insert(entities)
                        db.setTransactionSuccessful()
                    } finally {
                        // Ending without setTransactionSuccessful rolls back, so a failed insert
                        // leaves nothing committed.
                        db.endTransaction()
                    }
                }
            }
        }
    }
}
