/*
 * Wraps a Kotlin lambda as a LiveData Observer and forwards each change to it. Equality and hash
 * code come from the wrapped function, so two adapters around the same lambda compare equal.
 */
package ru.talvomex.katalog.photographers.reportaproblem

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserver<T> (
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun onChanged(x: T) {
        function.invoke(x)

    }

    override fun getFunctionDelegate(): (T) -> Unit {
        return function
    }

    /**
     * Any Observer that is also a FunctionAdapter matches when its delegate equals this function,
     * whatever its concrete class.
     */
    override fun equals( other: Any? ): Boolean {
        return when {
            other !is Observer<*> -> false
            other !is FunctionAdapter -> false
            else -> function == other.getFunctionDelegate()
        }
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }



}
