package ar.model

/**
 * The outcome of a failed content load on the scanner screen: the message to log and, when the
 * content names one, the address to write to about it.
 */
class ErrorInfo(val message: String? = null, val email: String? = null)
