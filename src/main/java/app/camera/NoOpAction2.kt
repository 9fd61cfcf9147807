/*
 * A shared no-argument function object whose invocation has no effect.
 */
package app.camera

internal data object NoOpAction2 : () -> Unit {
	override fun invoke() {}
}
