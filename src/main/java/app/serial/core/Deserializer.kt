/*
 * Reads a T from a ReadCursor; descriptor exposes its FieldKey.
 */
package app.serial.core

import app.bundle.codec.ReadCursor
import app.serial.descriptor.FieldKey

interface Deserializer<out T> {
    fun deserialize(buf: ReadCursor): T

    val descriptor: FieldKey
}
