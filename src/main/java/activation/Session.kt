package activation

/**
 * The activation state a progress dialog listens to: whether the order is checked and whether its
 * content is ready.
 */
interface Session {
    var isChecked: Boolean?
    var isReady: Boolean
}
