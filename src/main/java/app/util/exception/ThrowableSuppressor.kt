/*
 * Attaches a suppressed exception to a cause through an addSuppressed(Throwable) method found by
 * reflection.
 */
package app.util.exception

import java.lang.reflect.Method

open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    object SuppressedMethodHolder {
        /**
         * The lookup runs once; if no match is found this stays null and addSuppressed does
         * nothing.
         */
        val addSuppressedMethod: Method? = Throwable::class.java.methods
            .find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
    }
}
