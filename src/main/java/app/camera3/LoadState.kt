package app.camera3

/**
 * Load state of the horoscope shown by the zodiac renderer.
 */
enum class LoadState {
    UNDEFINED,
    READY,
    ERROR
}
