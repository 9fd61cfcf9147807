/*
 * Thrown for a field index with no known field; the message names the index.
 */
package app.serial.core

internal class UnknownFieldException(index: Int) :
    SerializationException("An unknown field for index " + index)
