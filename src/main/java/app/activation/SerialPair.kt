/*
 * Serializable pair of strings with a hand-written kotlinx.serialization serializer. It writes the
 * fields under the short keys n and v and rejects input that lacks either one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package app.activation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

data class SerialPair(
    val name: String,
    val value: String,
) {

    companion object {
        fun serializer(): KSerializer<SerialPair> = Serializer
    }

    object Serializer : GeneratedSerializer<SerialPair> {
        override val descriptor: SerialDescriptor

        init {
            // The descriptor is named ru.talvomex.mmrs.SerialPair and declares exactly two
            // elements, which match the indices 0 and 1 used below.
            val source = PluginGeneratedSerialDescriptor(
                "ru.talvomex.mmrs.SerialPair",
                Serializer,
                2
            )
            // The false flag marks each element as not optional, so both keys are expected in
            // encoded input.
            source.addElement("n", false)
            source.addElement("v", false)
            descriptor = source
        }

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(String.serializer(), String.serializer())
        }

        override fun deserialize(cursor: Decoder): SerialPair {
            val desc = descriptor
            val reader = cursor.beginStructure(desc)
            var name: String? = null
            var value: String? = null
            // Bit 0x01 records that n was read and bit 0x02 that v was read. For example, input
            // with only n ends with seen equal to 0x01.
            var seen = 0
            var loop = true
            reader.decodeSequentially()
            while (loop) {
                // -1 signals the end of the structure, and any index other than 0 or 1 raises
                // UnknownFieldException.
                when (val index = reader.decodeElementIndex(desc)) {
                    -1 -> loop = false
                    0 -> {
                        name = reader.decodeStringElement(desc, 0)
                        seen = seen or 0x01
                    }

                    1 -> {
                        value = reader.decodeStringElement(desc, 1)
                        seen = seen or 0x02
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
            reader.endStructure(desc)
            // Both fields are required.
            if (seen != 0x03) {
                // throwMissingFieldException throws a MissingFieldException worked out from the
                // two masks, so the next line is never reached.
                throwMissingFieldException(seen, 0x03, desc)
                throw NullPointerException()
            }
            return SerialPair(
                name = name!!,
                value = value!!,
            )
        }

        /**
         * Both fields are always written in index order, so the output always carries n and v.
         */
        override fun serialize(encoder: Encoder, value: SerialPair) {
            val desc = descriptor
            val writer = encoder.beginStructure(desc)
            writer.encodeStringElement(desc, 0, value.name)
            writer.encodeStringElement(desc, 1, value.value)
            writer.endStructure(desc)
        }

        /**
         * SerialPair has no type parameters, so no serializers are needed for them.
         */
        override fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY
    }
}
