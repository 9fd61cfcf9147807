/*
 * Holds two optional ResponsePhotographerRule values, show and hide, and converts them to and from
 * a kotlinx.serialization structure through its nested Serializer object. Writing emits each rule
 * only when it is set. Reading accepts the keys in whatever order the decoder yields them and
 * records each one in a bit mask, then copies the values onto a fresh instance. Equality, hashing
 * and the text form cover exactly these two fields, so instances with equal rules compare equal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package photographers.api

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@kotlinx.serialization.Serializable(with = ResponsePhotographerRules.Serializer::class)
class ResponsePhotographerRules {
    /**
     * Null means no rule was given, and a missing "show" key also deserializes to null.
     */
    var show: ResponsePhotographerRule?=null
    var hide: ResponsePhotographerRule?=null


    /**
     * Both show and hide must be equal by ResponsePhotographerRule.equals, with null matching only
     * null.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is ResponsePhotographerRules) {
            false
        } else {
            val rules = other as ResponsePhotographerRules
            if (show != rules.show) {
                false
            } else {
                hide == rules.hide
            }
        }
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier combination, and a null field counts as 0. If show hashes
        // to 2 and hide to 5, the result is 2*31+5 = 67.
        var hash = (show?.hashCode() ?: 0) * 31
        return hash + (hide?.hashCode() ?: 0)
    }

    override fun toString(): String = "ResponsePhotographerRules(show=" + show + ", hide=" + hide + ')'



    companion object {



    }

    object Serializer : GeneratedSerializer<ResponsePhotographerRules>
    {
        override fun childSerializers(): Array<KSerializer<*>> {
                val lsSerial = ResponsePhotographerRule.serializer()
                return arrayOf(lsSerial.nullable, lsSerial.nullable)
            }




        /**
         * The element count of 2 must equal the number of addElement calls. Passing true marks
         * each key optional, so input that leaves either key out still decodes.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.katalog.photographers.api.ResponsePhotographerRules", this, 2).also {
            it.addElement("show",true)
            it.addElement("hide",true)
        }

        override fun deserialize(decoder: Decoder): ResponsePhotographerRules {
            val pdescriptor = descriptor

            val reader = decoder.beginStructure(pdescriptor)

            var show: ResponsePhotographerRule? = null

            var hide: ResponsePhotographerRule? = null


            var done0 = true
            // Bit 1 records that show was read, and bit 2 records that hide was read.
            var flag = 0

            reader.decodeSequentially()
            while (done0) {
                // Keys may arrive in any order. Any index other than 0, 1 or the end marker -1
                // stops decoding with UnknownFieldException.
                when (val fieldIdx = reader.decodeElementIndex(pdescriptor)) {
                    -1 -> done0 = false
                    0 -> {
                        flag = flag or 1
                        show = reader.decodeNullableSerializableElement(pdescriptor,
                            0, ResponsePhotographerRule.serializer()
                            , show
                        ) as ResponsePhotographerRule?
                    }
                    1 -> {
                        flag = flag or 2
                        hide = reader.decodeNullableSerializableElement(pdescriptor,
                            1, ResponsePhotographerRule.serializer()
                            , hide
                        ) as ResponsePhotographerRule?

                    }
                    else -> throw UnknownFieldException(fieldIdx)
                }
            }

            reader.endStructure(pdescriptor)
            val result = ResponsePhotographerRules().apply {
                // A key that was never read leaves its field null. The locals already start as
                // null, so both branches give the same value when the bit is clear.
                if ((flag and 1) == 0) {
                    this.show = null
                } else {
                    this.show = show
                }
                if ((flag and 2) == 0) {
                    this.hide = null
                } else {
                    this.hide = hide
                }

        }
            return result


        }

        /**
         * Uses the same element indices and rule serializer as deserialize, so output that is read
         * back gives equal show and hide values.
         */
        override fun serialize(encoder: Encoder, value: ResponsePhotographerRules) {

            val pdescriptor = descriptor
            val writer = encoder.beginStructure(pdescriptor)

            // A null field is left out of the output unless shouldEncodeElementDefault returns true.
            if (writer.shouldEncodeElementDefault(pdescriptor, 0) || value.show!=null)
                writer.encodeNullableSerializableElement(pdescriptor,0, ResponsePhotographerRule.serializer(),value.show)

            if (writer.shouldEncodeElementDefault(pdescriptor, 1) || value.hide!=null)
                writer.encodeNullableSerializableElement(pdescriptor,1, ResponsePhotographerRule.serializer(),value.hide)

            // Closes the structure opened by beginStructure above.
            writer.endStructure(pdescriptor)


        }


    }

}
