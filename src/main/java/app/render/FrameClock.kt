package app.render

/**
 * Clock of the GL render loop: each tick marks one rendered frame, keeping the frame count and the
 * time between the last two frames.
 */
object FrameClock {
    @Volatile
    var frames: Long = 0
        private set

    @Volatile
    var lastTickNanos: Long = 0
        private set

    /** Nanoseconds between the last two ticks; 0 until the second tick. */
    @Volatile
    var frameNanos: Long = 0
        private set

    fun tick() {
        val now = System.nanoTime()
        if (lastTickNanos != 0L) frameNanos = now - lastTickNanos
        lastTickNanos = now
        frames++
    }
}
