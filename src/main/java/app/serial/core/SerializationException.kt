/*
 * Base serialization error; handlers for IllegalArgumentException also catch it.
 */
package app.serial.core

open class SerializationException : IllegalArgumentException {

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
