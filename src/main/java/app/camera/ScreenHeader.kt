package app.camera

data class ScreenHeader(
    val level: Int,
    val displayBackButton: Boolean,
    val displayCloseButton: Boolean = true,
    val title: String,
) {
    override fun toString(): String =
        "$level, displayBackButton=$displayBackButton, displayCloseButton=$displayCloseButton, title=$title)"
}
