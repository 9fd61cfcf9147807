/*
 * Writes T to a WriteCursor; contravariant, so Serializer<Any> accepts any type.
 */
package app.serial.core

import app.bundle.codec.WriteCursor
import app.serial.descriptor.FieldKey

interface Serializer<in T> {
    fun serialize(buf: WriteCursor, value: T)

    val descriptor: FieldKey
}
