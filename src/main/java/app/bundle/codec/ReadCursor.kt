/*
 * Declares a read cursor that looks up a nullable FieldReader by key, opens non-null child
 * cursors, reports isEmpty and hasNext, and exposes single values as properties, of which only
 * readStringValue may be null.
 */
package app.bundle.codec

import app.serial.core.Deserializer
import descriptors.FieldKey

/** Reads single values and opens [FieldReader]s for structures. */
interface ReadCursor {
    fun getReader(key: FieldKey): FieldReader?

    fun child(key: FieldKey): ReadCursor

    val isEmpty: Boolean

    val hasNext: Boolean
    fun indexOf(key: FieldKey): Int
    fun <T> readWith(deserializer: Deserializer<out T>): T

    fun finish()

    val readIntValue: Int
    val readLongValue: Long
    val readCharValue: Char
    val readByteValue: Byte
    val readShortValue: Short
    val readFloatValue: Float
    val readDoubleValue: Double
    val readStringValue: String?
}
