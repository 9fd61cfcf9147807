/*
 * Immutable header settings for one screen level, with a custom string form.
 */
package app.camera

data class ScreenHeader(
    val level: Int,
    val showClose: Boolean,
    val showCopyright: Boolean = true,
    val title: String,
) {
    override fun toString(): String =
        "$level, showClose=$showClose, showCopyright=$showCopyright, title=$title)"
}
