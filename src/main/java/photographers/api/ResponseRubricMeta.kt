/*
 * Bundles an optional rubric, an optional ResponsePhotographerMeta and an integer index. Its
 * nested serializer delegates the rubric to ResponseRubric.Serializer and the meta to that type's
 * own serializer. Reading tracks which keys appeared in a three-bit mask and applies them to an
 * instance made with the no-argument defaults, so absent keys end up as null or 0. Equality
 * compares all three properties, and the hash is built so that it agrees with that equality.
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

/**
 * Pairs a rubric with an ResponsePhotographerMeta and an index. All three have defaults, so every key is
 * optional in the serialized form.
 */
@kotlinx.serialization.Serializable(with = ResponseRubricMeta.Serializer::class)
class ResponseRubricMeta(var rubric: photographers.api.ResponseRubric? = null, var meta: ResponsePhotographerMeta? = null, var index: Int = 0) {
    /**
     * The rubric is compared with ResponseRubric.equals, which looks only at titles, then meta is
     * compared, then index.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is  ResponseRubricMeta) {
            false
        } else {
            val that = other
            if (rubric != that.rubric) {
                return false
            } else if (meta != that.meta) {
                return false
            } else {
                return index == that.index
            }
        }
    }

    override fun hashCode(): Int {
        // Hashing only the rubric's title agrees with ResponseRubric equality, which also compares
        // only titles. For a null rubric, a null meta and index 3, the hash is (0*31+0)*31+3 = 3.
        var hash = (rubric?.title?.hashCode() ?: 0) * 31
        hash = (hash + (meta?.hashCode() ?: 0)) * 31
        return hash + index
    }

    override fun toString(): String = "ResponseRubricMeta(rubric=" + rubric + ", meta=" + meta + ", index=" + index + ')'

    companion object {
    }

    object Serializer : GeneratedSerializer<photographers.api.ResponseRubricMeta> {
        override fun childSerializers(): Array<KSerializer<*>> {
                // The order rubric, meta, index matches the descriptor. Index uses the plain
                // non-null Int serializer.
                return arrayOf(ResponseRubric.Serializer.nullable,
                    ResponsePhotographerMeta.serializer().nullable, Int.serializer())
            }


        /**
         * All three keys are optional, which matches the constructor defaults.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.katalog.photographers.api.ResponseRubricMeta", this, 3).also {
            it.addElement("rubric",true)
            it.addElement("meta",true)
            it.addElement("index",true)
        }

        override fun serialize(encoder: Encoder, value: photographers.api.ResponseRubricMeta) {
            val pdescriptor = descriptor
            val writer = encoder.beginStructure(pdescriptor)
            if (writer.shouldEncodeElementDefault(pdescriptor, 0) || value.rubric!=null)
                // Delegates to ResponseRubric.Serializer, so a nested rubric is always written
                // with its title key.
                writer.encodeNullableSerializableElement(pdescriptor,0, ResponseRubric.Serializer,value.rubric)
            if (writer.shouldEncodeElementDefault(pdescriptor, 1) || value.meta!=null)
                writer.encodeNullableSerializableElement(pdescriptor,1, ResponsePhotographerMeta.serializer(),value.meta)
            // An index of 0 behaves like an absent value. It is written only when non-zero, unless
            // shouldEncodeElementDefault returns true, and a missing key decodes back to 0.
            if (writer.shouldEncodeElementDefault(pdescriptor, 2) || value.index!=0)
                writer.encodeIntElement(pdescriptor, 2, value.index)
            writer.endStructure(pdescriptor)
        }

        override fun deserialize(decoder: Decoder): photographers.api.ResponseRubricMeta {
            val pdescriptor = descriptor
            val reader = decoder.beginStructure(pdescriptor)
            var rubric: photographers.api.ResponseRubric? = null
            var meta: ResponsePhotographerMeta? = null
            // Starts at 0, the same default used by the constructor and by the missing-key branch
            // below.
            var index = 0
            var done0 = true
            var flag = 0
            reader.decodeSequentially()
            while (done0) {
                when (val fieldIdx = reader.decodeElementIndex(pdescriptor)) {
                    -1 ->  {
                        done0 = false
                    }
                    0 -> {
                        flag = flag or 1
                        rubric = reader.decodeNullableSerializableElement(pdescriptor,0, ResponseRubric.Serializer,rubric) as ResponseRubric?
                    }
                    1 -> {
                        flag = flag or 2
                        meta  = reader.decodeNullableSerializableElement(pdescriptor,
                            1,
                            ResponsePhotographerMeta.serializer(),
                            meta
                        ) as ResponsePhotographerMeta?
                    }
                    2 -> {
                        flag = flag or 4
                        // Reads the index with decodeIntElement, which pairs with encodeIntElement
                        // in serialize.
                        index = reader.decodeIntElement(pdescriptor, 2)
                    }
                    else -> {
                        throw UnknownFieldException(fieldIdx)
                    }
                }
            }
            reader.endStructure(pdescriptor)
            // Starts from the defaults (null, null, 0) and overwrites only the fields whose bit is
            // set. The branches for clear bits restate those same defaults.
            return ResponseRubricMeta().apply {

                if ((flag and 1) == 0) {
                    this.rubric =null
                } else {
                    this.rubric =rubric
                }
                if ((flag and 2) == 0) {
                    this.meta =null
                } else {
                    this.meta =meta
                }
                if ((flag and 4) == 0) {
                    this.index =0
                } else {
                    this.index =index
                }
            }
        }

    }

}
