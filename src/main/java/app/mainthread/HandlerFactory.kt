/*
 * Builds an asynchronous Handler for a Looper, using the platform factory on API 28 and above and
 * a hidden constructor below it. The main looper's handler backs the shared mainDispatcher.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Any failure, including reflection errors thrown by getMainHandler, leaves this null.
     */
    val mainDispatcher: MainDispatcher? = runCatching {
        RubricClickListener(getMainHandler(Looper.getMainLooper()))
    }.getOrNull()

    @JvmStatic
    fun getMainHandler(looper: Looper): Handler {
        // Async handler
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }

        // Hidden constructor taking an async flag; plain handler when it is absent
        val asyncConstructor = try {
            Handler::class.java
                .getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.java
                )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }

        // Passes no callback and true for the async flag.
        return asyncConstructor.newInstance(looper, null, true)
    }
}
