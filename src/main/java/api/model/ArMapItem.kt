/*
 * Pairs a marker id with an array of integer media content entries and converts them to and from
 * kotlinx.serialization formats; the class annotation points the format at the nested Serializer.
 * Both elements are required. The deserializer records which ones it decoded in a bit mask and
 * passes that mask to the constructor, whose init check throws a missing-field error unless both
 * bits are set. Serializing always writes both elements, with the id under the key marker_i.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package api.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@kotlinx.serialization.Serializable(with = ArMapItem.Serializer::class)
class ArMapItem(
    seenFields: Int,
    val markerId: Int,
    val mediaContent: Array<Int>
) {
    init {
        // Both fields are required
        if (3 != (seenFields and 3)) {
            // For an input holding only mediaContent the mask is 2, and 3 and 2 gives 2, so this
            // throws with the descriptor naming marker_i as absent.
            throwMissingFieldException(seenFields, 3, Serializer.descriptor)
        }
    }

    companion object {

        @JvmField
        val itemSerializers = arrayOfNulls<KSerializer<Any>>(2)

        init {
            itemSerializers[1] = ArraySerializer(Int.serializer()) as KSerializer<Any>
        }
    }

    object Serializer : GeneratedSerializer<ArMapItem> {
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.ARMapItemModel", this, 2).apply {
            // Both elements are declared non-optional, so neither may be left out of an input,
            // unlike the elements of the other models here.
            addElement("marker_i", false)
            addElement("mediaContent", false)
        }

        override fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(Int.serializer(), itemSerializers[1]!!)
        }

        override fun deserialize(decoder: Decoder): ArMapItem {
            val serialDesc = descriptor
            val composite = decoder.beginStructure(serialDesc)

            val serializers = itemSerializers

            composite.decodeSequentially()
            var unreadFields = true
            var fieldAt = 0
            var seenFields = 0
            var mediaContent: Any? = null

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
                        // The array is read with the Int array serializer from slot 1 of the
                        // companion table; slot 0 stays null because the id is read with
                        // decodeIntElement.
                        mediaContent = composite.decodeSerializableElement(serialDesc, 1, serializers[1]!!, mediaContent)
                        seenFields = (seenFields or 2)
                    }
                    else -> { throw UnknownFieldException(index) }
                }
            }
            composite.endStructure(serialDesc)
            return ArMapItem(seenFields, fieldAt, mediaContent as Array<Int>)
        }

        override fun serialize(encoder: Encoder, value: ArMapItem) {
            val serialDesc = descriptor
            val composite = encoder.beginStructure(serialDesc)

            composite.encodeIntElement(serialDesc, 0, value.markerId)
            composite.encodeSerializableElement(
                serialDesc,
                1,
                itemSerializers[1]!!,
                value.mediaContent
            )
            composite.endStructure(serialDesc)
        }
    }

}
