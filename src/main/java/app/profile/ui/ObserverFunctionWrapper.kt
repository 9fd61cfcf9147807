package app.profile.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * [Observer], передающий значения в функцию-колбэк.
 *
 * Равенство и хэш определяются этой функцией: обёртки над одной и той же
 * функцией считаются одним и тем же observer-ом.
 */
public class ObserverFunctionWrapper(
    private val callback: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = callback

    override fun onChanged(value: Any?) {
        callback.invoke(value)
    }

    /**
     * Equal to any FunctionAdapter observer with an equal callback, so two wrappers of one lambda
     * count as one observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*>) return false
        return (other as? FunctionAdapter)?.getFunctionDelegate() == callback
    }

    /**
     * Hash follows the callback to stay consistent with equals.
     */
    override fun hashCode(): Int = callback.hashCode()
}
