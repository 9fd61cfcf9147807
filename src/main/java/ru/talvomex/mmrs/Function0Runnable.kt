/*
 * Adapts a no-argument Kotlin function to Runnable; run calls it and discards any return value.
 */
package ru.talvomex.mmrs

internal class Function0Runnable (private val function: Function0<Any?>) : Runnable {
    override fun run() {
        function()
    }
}
