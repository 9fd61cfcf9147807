/*
 * Running it hands its RubricClickListener and Unit to the dispatcher's f.
 */
package app.mainthread

import z4.g_2
import z4.h_2

internal class DispatchTask(
    dispatcher: h_2,
    @JvmField val context: RubricClickListener
): Runnable {

    @JvmField
    val dispatcher: g_2 = dispatcher

    override fun run() {
        dispatcher.f(context, Unit)
    }
}
