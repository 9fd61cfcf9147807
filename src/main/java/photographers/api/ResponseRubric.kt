/*
 * Describes a rubric and converts it with a nested serializer. A rubric has a required title and
 * optional fields: description, product number, list of ResponseImage photos, openable flag,
 * button link and title, a nested rubric under "android", and four layout numbers. Three
 * properties are written under snake_case keys, and the descriptor names repeat those keys.
 * Deserialization collects the values and a twelve-bit presence mask, then hands both to the
 * secondary constructor, which rejects input without "title" and sets every unmarked field to
 * null. Equality, hashing and the text form use only the title.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package photographers.api

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import photographers.api.ResponseImage

@kotlinx.serialization.Serializable(with = ResponseRubric.Serializer::class)
class ResponseRubric(val title: String,

                     val descr: String?=null,

                     val product: Int?=null,

                    val photos: ArrayList<ResponseImage>?=null,
                                @SerialName("is_openable")
                    val isOpenable: Boolean?=null,
                         @SerialName("button_link")
                    val buttonLink:String?=null,
                        @SerialName("button_title")
                    val buttonTitle:String?=null,
                    val android:ResponseRubric?=null,
                    // UI props
                    val colspan:Int?=null,
                    val rowspan:Int?=null,
                    val titleFontSize:Int?=null,
                    val descrFontSize:Int?=null) {

    // Used by the deserializer: "title" is required, every field not marked in seen becomes null
    constructor(
        seen: Int, title: String?, descr: String?, product: Int?, photos: ArrayList<ResponseImage>?,
        isOpenable: Boolean?, buttonLink: String?, buttonTitle: String?, android: ResponseRubric?,
        colspan: Int?, rowspan: Int?, titleFontSize: Int?, descrFontSize: Int?
    ) : this(
        kotlin.run {
            // Bit 1 belongs to title. When that bit is clear, the library's missing-field
            // exception is thrown with the mask, the expected mask of 1 and this class's
            // descriptor.
            if (1 != (seen and 1)) {
                throwMissingFieldException(seen, 1, Serializer.descriptor)
            }
            // Once bit 1 is set, title holds the string read by decodeStringElement, so the
            // non-null assertion holds on that path.
            title!!
        },
        if ((seen and 2) == 0) null else descr,
        if ((seen and 4) == 0) null else product,
        if ((seen and 8) == 0) null else photos,
        if ((seen and 0x10) == 0) null else isOpenable,
        if ((seen and 0x20) == 0) null else buttonLink,
        if ((seen and 0x40) == 0) null else buttonTitle,
        if ((seen and 0x80) == 0) null else android,
        if ((seen and 0x100) == 0) null else colspan,
        if ((seen and 0x200) == 0) null else rowspan,
        if ((seen and 0x400) == 0) null else titleFontSize,
        if ((seen and 0x800) == 0) null else descrFontSize
    )


    /**
     * Only titles are compared. Two rubrics with the same title but different photos, buttons or
     * layout values are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is ResponseRubric) {
            false
        } else {
            title == other.title
        }
    }

    override fun hashCode(): Int {

        // Hashes the title alone, which matches equals, so equal rubrics get the same hash.
        return title.hashCode()
    }

    /**
     * Only the title is printed, and the other eleven fields are left out.
     */
    override fun toString(): String = "ResponseRubric(title=" + title + ')'


    companion object {
        /**
         * Entry 3 holds the list serializer for photos, cast to KSerializer<Any>. The shown code
         * reads only that index, and every other entry is null.
         */
        val serializers: Array<KSerializer<Any>?> =
            arrayOf(null,null,null, ListSerializer(ResponseImage.serializer()) as KSerializer<Any>,null,null,null,null,null,null,null,null)

    }


    object Serializer : GeneratedSerializer<ResponseRubric> {
        override fun childSerializers(): Array<KSerializer<*>> {
                // Lists twelve entries in descriptor order. Only title is non-nullable, photos
                // reuses the companion's list serializer, and the nested rubric uses this
                // serializer.
                return arrayOf(String.serializer(), String.serializer().nullable, Int.serializer().nullable
                    ,serializers[3]!!.nullable
                    , Boolean.serializer().nullable, String.serializer().nullable, String.serializer().nullable, this.nullable
                    , Int.serializer().nullable, Int.serializer().nullable, Int.serializer().nullable, Int.serializer().nullable
                )
            }





        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.katalog.photographers.api.ResponseRubric", this, 12).also {
            it.addElement("title",false)
            it.addElement("descr",true)
            it.addElement("product",true)
            it.addElement("photos",true)
            it.addElement("is_openable",true)
            it.addElement("button_link",true)
            it.addElement("button_title",true)
            it.addElement("android",true)
            it.addElement("colspan",true)
            it.addElement("rowspan",true)
            it.addElement("titleFontSize",true)
            it.addElement("descrFontSize",true)
        }

        override fun deserialize(decoder: Decoder): ResponseRubric {
            val pdescriptor = descriptor
            val cSers = ResponseRubric.serializers

            val reader = decoder.beginStructure(pdescriptor)

            var title: String? = null

            var descr: String? = null
            var product: Int? = null
            var photos: ArrayList<ResponseImage>? = null
            var isOpenable: Boolean? = null
            var buttonLink: String? = null
            var buttonTitle: String? = null
            var android: ResponseRubric? = null

            var colspan: Int? = null
            var rowspan: Int? = null

            var titleFontSize: Int? = null

            var descrFontSize: Int? = null
            var done0 = true
            // Reading element index i sets bit 1 shl i, from 1 for title up to 2048 for
            // descrFontSize. The constructor tests the same bits.
            var flag = 0

            reader.decodeSequentially()
            while (done0) {
                when (val fieldIdx = reader.decodeElementIndex(pdescriptor)) {
                    -1 -> done0 = false
                    0 -> {
                        flag = flag or 1
                        // Title is read with decodeStringElement rather than the nullable path
                        // used for every other field, which matches encodeStringElement in
                        // serialize.
                        title = reader.decodeStringElement(pdescriptor, 0)
                    }
                    1 -> {
                        flag = flag or 2
                        descr = reader.decodeNullableSerializableElement(pdescriptor, 1, String.serializer(), descr) as String?
                    }
                    2 -> {
                        flag = flag or 4
                        product = reader.decodeNullableSerializableElement(pdescriptor, 2, Int.serializer(), product) as Int?
                    }
                    3 -> {
                        flag = flag or 8
                        // Decodes photos with the list serializer from the companion and casts the
                        // result to ArrayList<ResponseImage>.
                        photos = reader.decodeNullableSerializableElement(pdescriptor, 3, cSers[3]!!, photos) as ArrayList<ResponseImage>?
                    }
                    4 -> {
                        flag = flag or 16
                        isOpenable = reader.decodeNullableSerializableElement(pdescriptor, 4, Boolean.serializer(), isOpenable) as Boolean?
                    }
                    5 -> {
                        flag = flag or 32
                        buttonLink = reader.decodeNullableSerializableElement(pdescriptor, 5, String.serializer(), buttonLink) as String?
                    }
                    6 -> {
                        flag = flag or 64
                        buttonTitle = reader.decodeNullableSerializableElement(pdescriptor, 6, String.serializer(), buttonTitle) as String?
                    }
                    7 -> {
                        flag = flag or 128
                        // Decodes the nested rubric recursively through this same serializer.
                        android = reader.decodeNullableSerializableElement(pdescriptor, 7, this, android) as ResponseRubric?
                    }
                    8 -> {
                        flag = flag or 256
                        colspan = reader.decodeNullableSerializableElement(pdescriptor, 8, Int.serializer(), colspan) as Int?
                    }
                    9 -> {
                        flag = flag or 512
                        rowspan = reader.decodeNullableSerializableElement(pdescriptor, 9, Int.serializer(), rowspan) as Int?
                    }
                    10 -> {
                        flag = flag or 1024
                        titleFontSize = reader.decodeNullableSerializableElement(pdescriptor, 10, Int.serializer(), titleFontSize) as Int?
                    }
                    11 -> {
                        flag = flag or 2048
                        descrFontSize = reader.decodeNullableSerializableElement(pdescriptor, 11, Int.serializer(), descrFontSize) as Int?
                    }
                    else -> throw UnknownFieldException(fieldIdx)
                }
            }

            reader.endStructure(pdescriptor)
            // The secondary constructor receives the mask. For input with only title, photos and
            // colspan, the mask is 1+8+256 = 265, so those three keep their values and the other
            // nine become null. If bit 1 is missing, the constructor throws before any object is
            // built.
            val result =ResponseRubric (
                flag,(title),(descr),(product),(photos),(isOpenable),
                (buttonLink),(buttonTitle),(android),
                (colspan),(rowspan),(titleFontSize),(descrFontSize)
            )
            return result


        }

        override fun serialize(encoder: Encoder, value: ResponseRubric) {
            val pdescriptor = descriptor
            val writer = encoder.beginStructure(pdescriptor)
            // Title is always written because decoding requires it. Every other field is skipped
            // when null unless shouldEncodeElementDefault returns true.
            writer.encodeStringElement(pdescriptor,0,value.title)

            if (writer.shouldEncodeElementDefault(pdescriptor, 1) || value.descr!=null)
            writer.encodeNullableSerializableElement(pdescriptor,1, String.serializer(),value.descr)
            if (writer.shouldEncodeElementDefault(pdescriptor, 2) || value.product!=null)
            writer.encodeNullableSerializableElement(pdescriptor,2, Int.serializer(),value.product)
            if (writer.shouldEncodeElementDefault(pdescriptor, 3) || value.photos!=null)
            // Uses the same companion list serializer as decoding, so photos are written in the
            // form deserialize expects.
            writer.encodeNullableSerializableElement(pdescriptor,3, ResponseRubric.serializers[3]!!, value.photos)
            if (writer.shouldEncodeElementDefault(pdescriptor, 4) || value.isOpenable!=null)
            writer.encodeNullableSerializableElement(pdescriptor,4, Boolean.serializer(),value.isOpenable)
            if (writer.shouldEncodeElementDefault(pdescriptor, 5) || value.buttonLink!=null)
            writer.encodeNullableSerializableElement(pdescriptor,5, String.serializer(),value.buttonLink)
            if (writer.shouldEncodeElementDefault(pdescriptor, 6) || value.buttonTitle!=null)
            writer.encodeNullableSerializableElement(pdescriptor,6, String.serializer(),value.buttonTitle)
            if (writer.shouldEncodeElementDefault(pdescriptor, 7) || value.android!=null)
            // Writes the nested rubric recursively with this serializer.
            writer.encodeNullableSerializableElement(pdescriptor,7, this,value.android)
            if (writer.shouldEncodeElementDefault(pdescriptor, 8) || value.colspan!=null)
            writer.encodeNullableSerializableElement(pdescriptor,8, Int.serializer(),value.colspan)
            if (writer.shouldEncodeElementDefault(pdescriptor, 9) || value.rowspan!=null)
            writer.encodeNullableSerializableElement(pdescriptor,9, Int.serializer(),value.rowspan)
            if (writer.shouldEncodeElementDefault(pdescriptor, 10) || value.titleFontSize!=null)
            writer.encodeNullableSerializableElement(pdescriptor,10, Int.serializer(),value.titleFontSize)
            if (writer.shouldEncodeElementDefault(pdescriptor, 11) || value.descrFontSize!=null)
            writer.encodeNullableSerializableElement(pdescriptor,11, Int.serializer(),value.descrFontSize)
            writer.endStructure(pdescriptor)

        }

    }

}
