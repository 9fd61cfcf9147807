/*
 * Singleton () -> Unit whose invocation has no effect.
 */
package app.camera

internal object NoOpAction : () -> Unit {
    override fun invoke(): Unit {
    }
}
