/*
 * Declares how one structure's elements are read: keyed primitives and strings, a nested
 * ReadCursor from a ByteSource, and values decoded through a Deserializer or Codec, each taking a
 * default. Argument shapes differ: readInt takes only a key, most other reads take a key and an
 * index, and readShort, readChar and readByte take a ByteSource and an index.
 */
package app.bundle.codec

import app.serial.core.Codec
import app.serial.core.Deserializer
import descriptors.FieldKey
import modules.Descriptor
import sources.ByteSource
import sources.ObjectSource

/** Reads the elements of one structure. */
interface FieldReader {
    fun readInt(key: FieldKey): Int
    fun readLong(key: FieldKey, index: Int): Long
    fun readString(key: FieldKey, index: Int): String
    fun readBoolean(key: FieldKey, index: Int): Boolean
    fun readFloat(key: FieldKey, index: Int): Float
    fun readDouble(key: FieldKey, index: Int): Double

    /**
     * The result is nullable, so callers must handle getting no cursor.
     */
    fun readNested(nested: ByteSource, unknownByteLimit: Int): ReadCursor?

    fun <T> readGeneric(key: FieldKey, unknownByteLimit: Int, deserializer: Deserializer<out T>, default: T): T

    fun readShort(source: ByteSource, index: Int): Short

    fun skip(key: FieldKey)

    fun readIntAt(key: FieldKey, index: Int): Int

    fun readObjectAt(sub: ObjectSource, unknownByteLimit: Int, codec: Codec, default: Any?): Any?

    val descriptor: Descriptor?

    fun readChar(source: ByteSource, index: Int): Char

    fun readByte(source: ByteSource, index: Int): Byte

    fun start()
}
