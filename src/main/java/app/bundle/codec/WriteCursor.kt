/*
 * Declares the write cursor matching ReadCursor: a nullable FieldWriter lookup and a non-null one,
 * child cursors, and single-value writes in which only writeStringValue accepts null. Values can
 * also go through a Serializer with writeWith, and finish and reset are separate calls.
 */
package app.bundle.codec

import app.serial.core.Serializer
import descriptors.FieldKey
import modules.Descriptor

/** Writes single values and opens [FieldWriter]s for structures. */
interface WriteCursor {
    fun getWriter(key: FieldKey): FieldWriter?

    fun getWriterAt(key: FieldKey): FieldWriter

    fun child(key: FieldKey): WriteCursor

    val descriptor: Descriptor?

    fun writeAt(key: FieldKey, index: Int)

    fun writeIntValue(value: Int)
    fun writeLongValue(value: Long)
    fun writeCharValue(value: Char)
    fun writeByteValue(value: Byte)
    fun writeShortValue(value: Short)
    fun writeFloatValue(value: Float)
    fun writeDoubleValue(value: Double)
    fun writeStringValue(value: String?)
    fun writeBooleanValue(value: Boolean)

    fun <T> writeWith(serializer: Serializer<in T>, value: T)

    fun finish()

    fun reset()
}
