/*
 * Relaunches the camera screen and ends the process, doing nothing when no app instance exists.
 */
package app.camera

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import kotlin.system.exitProcess

val RestartAppAction: () -> Unit = {
    var context = MyApp.instance
    if (context != null){
        // From Android 10 on, the activity is started at once; FLAG_ACTIVITY_NEW_TASK is needed
        // when starting from an application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val intent =Intent(context.applicationContext, CameraActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }else {
            // older versions relaunch the camera screen through an alarm a second after the process exits
            val intent =Intent(context.applicationContext, CameraActivity::class.java)
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 3049
            // before the alarm is set.
            val pendingIntent = PendingIntent.getActivity(context.applicationContext, 3049, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getApplicationContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager[AlarmManager.RTC, System.currentTimeMillis() + 1000] = pendingIntent
        }
        // Both branches exit with status 0 right after queueing the relaunch.
        exitProcess(0)
    }
}
