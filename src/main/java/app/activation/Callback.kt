package app.activation

/**
 * Single-method interface for a parameterless action run through call.
 */
interface Callback {
    fun call()
}
