/*
 * Serialization error carrying the names of the fields that were absent.
 */
package app.serial.core

internal class MissingFieldException(
    val missingFields: List<String>,
    message: String?,
    cause: MissingFieldException?,
) : SerializationException(message, cause)
