package app.activation

/**
 * Contract for adding Callback listeners to a registry and removing them.
 */
interface CallbackRegistry {
    fun addICall(callback: Callback)

    fun removeICall(callback: Callback)
}
