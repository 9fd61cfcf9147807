package app.thread

/**
 * A thread that runs [callback] once started.
 */
class CallbackThread(private val callback: () -> Unit) : Thread() {
    override fun run() {
        callback()
    }
}
