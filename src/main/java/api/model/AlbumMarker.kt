/*
 * Converts a marker made of an integer id, an optional name and an optional array of sub-items to
 * and from kotlinx.serialization formats through the nested Serializer object. The companion holds
 * a three-slot serializer table in which only the items slot is filled, and childSerializers,
 * deserialize and serialize all read that slot. Decoding records which elements arrived in a bit
 * mask, so absent ones get the constructor defaults. Encoding leaves out elements that still hold
 * those defaults unless the format asks for defaults. Equality, hashing and the text form depend
 * on markerId alone.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package api.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

class AlbumMarker(
    val markerId: Int = -1,

    val name: String? = "",

    val items: Array<AlbumMarkerSubItem>? = null
) {

    /**
     * Two markers with the same markerId are equal even when their names or items differ, which
     * keeps this consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AlbumMarker) return false
        return markerId == other.markerId
    }

    override fun hashCode(): Int = markerId

    override fun toString(): String = "AlbumMarkerModel(markerId=$markerId)"

    companion object {

        fun serializer(): KSerializer<AlbumMarker> = Serializer

        @JvmField
        val itemSerializers = arrayOfNulls<KSerializer<Any>>(3)

        init {
            itemSerializers[2] = ArraySerializer(AlbumMarkerSubItem.serializer()) as KSerializer<Any>
        }
    }

    object Serializer : GeneratedSerializer<AlbumMarker> {
        /**
         * All three elements are optional, so an input may leave any of them out without a
         * missing-field error; positions 0, 1 and 2 match the when branches and the mask bits 1, 2
         * and 4.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.AlbumMarkerModel", this, 3).apply {
            addElement("markerId", true)
            addElement("name", true)
            addElement("items", true)
        }


        override fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                Int.serializer(), String.serializer().nullable,
                itemSerializers[2]!!.nullable
            )
        }

        override fun deserialize(decoder: Decoder): AlbumMarker {
            val serialDesc = descriptor
            val composite = decoder.beginStructure(serialDesc)

            val serializers = itemSerializers

            composite.decodeSequentially()
            var unreadFields = true
            var fieldAt = 0
            // Bit mask of decoded elements: 1 for markerId, 2 for name, 4 for items. For an input
            // holding only name it ends as 2, so markerId falls back to -1 and items to null.
            var seenFields = 0
            var items: Any? = null
            var name: Any? = null

            // Reads element indices in whatever order the input gives them until the decoder
            // returns -1; any index outside 0..2 throws UnknownFieldException.
            while (unreadFields) {
                val index = composite.decodeElementIndex(serialDesc)
                when (index) {
                    -1 -> {
                        unreadFields = false
                    }
                    0 -> {
                        fieldAt = composite.decodeIntElement(serialDesc, 0)
                        seenFields = seenFields or 1
                    }
                    1 -> {
                        name = composite.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), name)
                        seenFields = (seenFields or 2)
                    }
                    2 -> {
                        items = composite.decodeNullableSerializableElement(serialDesc, 2, serializers[2]!!, items)
                        seenFields = (seenFields or 4)
                    }
                    else -> throw UnknownFieldException(index)
                }
            }

            composite.endStructure(serialDesc)
            // Fields absent from the input keep their default values
            return AlbumMarker(
                if ((seenFields and 1) == 0) -1 else fieldAt,
                if ((seenFields and 2) == 0) "" else name as String?,
                if ((seenFields and 4) == 0) null else items as Array<AlbumMarkerSubItem>?
            )
        }

        override fun serialize(encoder: Encoder, value: AlbumMarker) {
            val serialDesc = descriptor
            val composite = encoder.beginStructure(serialDesc)

            // An element is written when the format asks for defaults or its value differs from
            // the constructor default; a markerId of -1 is otherwise left out, while a null name
            // differs from "" and is written as null.
            if (composite.shouldEncodeElementDefault(serialDesc, 0) || value.markerId != -1) {
                composite.encodeIntElement(serialDesc, 0, value.markerId)
            }

            if (composite.shouldEncodeElementDefault(serialDesc, 1) || value.name != "") {
                composite.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), value.name)
            }

            if (composite.shouldEncodeElementDefault(serialDesc, 2) || value.items != null) {
                composite.encodeNullableSerializableElement(serialDesc, 2, itemSerializers[2]!!, value.items)
            }

            composite.endStructure(serialDesc)
        }
    }
}
