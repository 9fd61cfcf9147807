package scene

/**
 * Touch state of the AR view shared by the gesture handlers: a finger is down, or a fling is
 * still moving the content.
 */
object GestureState {
    @JvmStatic
    var isPressed = false

    @JvmStatic
    var inertia = false
}
