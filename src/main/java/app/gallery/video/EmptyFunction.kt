/*
 * A shared no-argument function that does nothing, used as DialogObserver's default click action.
 */
package app.gallery.video

object EmptyFunction : () -> Unit {
    override fun invoke() = Unit
}
