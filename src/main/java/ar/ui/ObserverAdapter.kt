/*
 * Adapts a function to a LiveData Observer; equality and hash come from the wrapped function, so
 * adapters around the same function compare equal.
 */
package ar.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverAdapter(private val callback: (Any?) -> Any?) : Observer<Any?>,
    FunctionAdapter {

    override fun getFunctionDelegate(): (Any?) -> Any? = callback

    override fun equals(other: Any?): Boolean =
        other is Observer<*>
                && other is FunctionAdapter
                && callback == other.getFunctionDelegate()

    override fun hashCode(): Int = callback.hashCode()

    override fun onChanged(p1: Any?) {
        callback.invoke(p1)
    }
}
