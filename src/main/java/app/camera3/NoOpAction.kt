/*
 * Shared callback whose invoke does nothing, for slots that need an action.
 */
package app.camera3

object NoOpAction: () -> Unit {
    override fun invoke()
    {
    }
}
