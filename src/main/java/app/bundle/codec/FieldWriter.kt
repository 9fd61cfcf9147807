/*
 * Declares the writing side paired with FieldReader: indexed keyed primitives and strings, a
 * non-null nested WriteCursor, and values written through a Codec or Serializer. Argument order is
 * not uniform: writeInt puts the key last, while writeShort, writeByte and writeChar take a
 * ByteSource in place of a key.
 */
package app.bundle.codec

import app.serial.core.Codec
import app.serial.core.Serializer
import descriptors.FieldKey
import sources.ByteSource

/** Writes the elements of one structure. */
interface FieldWriter {
    fun writeLong(key: FieldKey, index: Int, value: Long)
    fun writeString(key: FieldKey, index: Int, value: String)
    fun writeBoolean(key: FieldKey, index: Int, value: Boolean)
    fun writeFloat(key: FieldKey, index: Int, value: Float)
    fun writeDouble(key: FieldKey, index: Int, value: Double)
    fun writeNested(source: ByteSource, index: Int): WriteCursor
    fun writeNestedEntity(key: FieldKey, index: Int, codec: Codec, value: Any?)

    fun <T> writeGeneric(key: FieldKey, index: Int, serializer: Serializer<in T>, value: T)

    fun writeShort(source: ByteSource, index: Int, value: Short)

    fun writeInt(index: Int, value: Int, key: FieldKey)

    fun shouldWrite(key: FieldKey): Boolean

    fun end(key: FieldKey)

    fun writeByte(source: ByteSource, index: Int, value: Byte)

    fun writeChar(source: ByteSource, index: Int, value: Char)
}
