/*
 * Whatever the cause, invoking it removes pending posts of the stored task from the listener's
 * handler.
 */
package app.mainthread

internal class RemoveCallbackAction(
    @JvmField val context: RubricClickListener,
    block: DispatchTask
): (Throwable) -> Unit {

    @JvmField
    val block: Runnable = block

    override fun invoke(cause: Throwable) {
        context.handler.removeCallbacks(block)
    }
}
