/*
 * Singleton zero-argument callback that does nothing, for APIs that require an action.
 */
package app.camera

internal object EmptyAction : () -> Unit {
    override fun invoke(): Unit {
    }
}
