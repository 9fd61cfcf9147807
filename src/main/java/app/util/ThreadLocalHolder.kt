/*
 * Holds DEFAULT_INDEX, a compile-time constant equal to 0.
 */
package app.util

object ThreadLocalHolder {
    init {
        val threadLocals = Array(4) { ThreadLocal<Any>() }
    }
    const val DEFAULT_INDEX = 0
}
