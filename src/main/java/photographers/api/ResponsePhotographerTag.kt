/*
 * Models a tag with optional title and color strings and an optional nested tag of the same type
 * under the "android" key. Its nested serializer handles the nesting by passing itself as the
 * element serializer. Writing emits only the non-null fields. Reading loops over whatever keys
 * arrive, marks each one in a bit mask and then fills a new instance. Equality, hashing and the
 * text form cover all three fields, so they recurse into the nested tag in the same way that
 * serialization does.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package photographers.api

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@kotlinx.serialization.Serializable(with = ResponsePhotographerTag.Serializer::class)
class ResponsePhotographerTag {
    var title: String?=null
    var color: String?=null
    /**
     * A tag can hold another tag to any depth. Each level is encoded and decoded by the same
     * Serializer, and equals, hashCode and toString recurse through it.
     */
    var android: ResponsePhotographerTag?=null


    /**
     * Compares title, then color, then android, and returns false at the first difference. Null
     * equals only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is ResponsePhotographerTag) {
            return false
        } else {
            val tag = other as ResponsePhotographerTag
            if (title != tag.title) {
                return false
            }
            if (color != tag.color) {
                return false
            }
            return android == tag.android
        }
    }

    override fun hashCode(): Int {
        // For title "a" (hash 97) with a null color and a null android, the result is (97*31 +
        // 0)*31 + 0 = 93217.
        var hash = (title?.hashCode() ?: 0) * 31
        hash = (hash + (color?.hashCode() ?: 0)) * 31
        hash += (android?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String = "ResponsePhotographerTag(title=" + title + ", color=" + color + ", android=" + android + ')'

    companion object {


    }

    object Serializer : GeneratedSerializer<ResponsePhotographerTag> {

        override fun childSerializers(): Array<KSerializer<*>> {
                // Index 2 wraps this same serializer as nullable, which is what lets one tag
                // contain another.
                return arrayOf(String.serializer().nullable, String.serializer().nullable, this.nullable
                )
            }




        /**
         * Declares three optional elements. Their order fixes the indices 0 to 2 used by
         * childSerializers, serialize and deserialize.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.katalog.photographers.api.ResponsePhotographerTag", this, 3).also {
            it.addElement("title",true)
            it.addElement("color",true)
            it.addElement("android",true)
        }

        override fun serialize(encoder: Encoder, value: ResponsePhotographerTag) {
            val pdescriptor = descriptor
            val writer = encoder.beginStructure(pdescriptor)
            // Each null field is skipped unless shouldEncodeElementDefault returns true. Decoding
            // therefore has to accept missing keys, which is why all three elements are declared
            // optional.
            if (writer.shouldEncodeElementDefault(pdescriptor, 0) || value.title!=null)
                writer.encodeNullableSerializableElement(pdescriptor,0, String.serializer(),value.title)
            if (writer.shouldEncodeElementDefault(pdescriptor, 1) || value.color!=null)
                writer.encodeNullableSerializableElement(pdescriptor,1, String.serializer(),value.color)
            if (writer.shouldEncodeElementDefault(pdescriptor, 2) || value.android!=null)
                // Passes this serializer for the nested tag, so the whole chain of tags is written
                // recursively.
                writer.encodeNullableSerializableElement(pdescriptor,2, this,value.android)
            writer.endStructure(pdescriptor)
        }

        override fun deserialize(decoder: Decoder): ResponsePhotographerTag {
            val pdescriptor = descriptor

            val reader = decoder.beginStructure(pdescriptor)

            var title: String? = null

            var color: String? = null
            var android: ResponsePhotographerTag? = null

            var done0 = true
            // Bits 1, 2 and 4 mark title, color and android as read.
            var flag = 0

            reader.decodeSequentially()
            while (done0) {
                // Any index other than 0, 1, 2 or the end marker -1 stops decoding with
                // UnknownFieldException.
                when (val fieldIdx = reader.decodeElementIndex(pdescriptor)) {
                    -1 -> done0 = false
                    0 -> {
                    flag = flag or 1
                        title = reader.decodeNullableSerializableElement(pdescriptor,
                            0, String.serializer()
                            , title
                        ) as String?
                }
                    1 -> {
                        flag = flag or 2
                        color = reader.decodeNullableSerializableElement(pdescriptor,
                            1, String.serializer()
                            , color
                        ) as String?
                    }
                    2 -> {
                        flag = flag or 4
                        // Decodes the nested tag recursively through this same serializer, with
                        // the current value passed as the previous value.
                        android = reader.decodeNullableSerializableElement(pdescriptor,
                            2, this
                            , android
                        ) as ResponsePhotographerTag?
                    }
                    else -> throw UnknownFieldException(fieldIdx)
                }
            }

            reader.endStructure(pdescriptor)
            // Each field whose bit is clear is set to null, so a key missing from the input gives
            // null.
            val result = ResponsePhotographerTag().apply {
                if ((flag and 1) == 0) {
                    this.title = null
                } else {
                    this.title = title
                }
                if ((flag and 2) == 0) {
                    this.color = null
                } else {
                    this.color = color
                }
                if ((flag and 4 )== 0) {
                    this.android = null
                } else {
                    this.android = android
                }
            }
            return result


        }

    }

}
