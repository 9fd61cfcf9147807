package app.camera2

/**
 * Current material hint state; setting it shows the hint for that state, DEFAULT hides it.
 */
class MaterialStateHolder(private val hint: StateHint) {
    private var current = MaterialState.DEFAULT

    val state: MaterialState
        get() = current

    fun setState(state: MaterialState) {
        current = state
        if (state == MaterialState.DEFAULT) hint.hide() else hint.show(state)
    }
}
