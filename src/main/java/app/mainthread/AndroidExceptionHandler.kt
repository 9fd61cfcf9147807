package app.mainthread

import android.os.Build
import h4.a_2
import h4.f_2
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import z4.z_2

// Forwards exceptions to Thread's hidden uncaught-exception pre-handler on API 26-27
internal class AndroidExceptionHandler : a_2(z_2.a_2), z_2 {

    // Holds `this` until the lookup has run, then the found Method or null
    @Volatile
    private var _preHandler: Any? = this
    /**
     * Does nothing outside API 26 and 27.
     */
    override fun X(context: f_2, exception: Throwable) {
        if (Build.VERSION.SDK_INT !in 26..27) return

        val current = _preHandler
        // The lookup runs once. A failed lookup caches null, so it is not retried.
        val preHandler = if (current !== this) current as Method? else (try {
            val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            // The method is invoked with a null receiver, so it must be public and static.
            method.takeIf { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) }
        } catch (t: Throwable) {
            null
        }).also {
            _preHandler = it
        }

        // With no method found, nothing is forwarded. A non-handler result is ignored.
        val result = preHandler?.invoke(null)

        (result as? Thread.UncaughtExceptionHandler)
            ?.uncaughtException(Thread.currentThread(), exception)
    }
}
