/*
 * Provides one shared no-argument function whose invocation does nothing.
 */
package app.camera

internal data object EmptyAction2 : () -> Unit {
	override fun invoke() {}
}
