package ticket.ui

/**
 * State of a catalog form's request: not sent yet, on its way, sent, failed.
 */
enum class RubricStatus {
    UNDEFINED,
    SENDING,
    SUCCESS,
    ERROR
}
