/*
 * Holds one feedback entry, with numeric ids and status codes, a text message, a Double rating, a
 * creation time string and a nested PictureItem. The entry is converted through
 * FeedbackDataSerializer, which callers reach through the companion's serializer function.
 * Decoding collects the nine elements in any order and builds a bit mask of which keys appeared.
 * It then hands values and mask to the internal constructor, which keeps only the values that were
 * seen. Encoding writes the elements in descriptor order and skips null ones unless the encoder
 * asks for defaults. Equality, hashing and the string form depend on id alone.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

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
import app.profiles.PictureItem

/**
 * No class annotation names the serializer here. Code that handles this type, such as
 * FeedbackDataResponse, passes FeedbackData.serializer() explicitly.
 */
class FeedbackData {
    /**
     * Id is the only val: each constructor assigns it once. It is also the only field that equals,
     * hashCode and toString read.
     */
    val id: Int?

    var companyId: Int? = null
    var message: String? = null
    var videoStatus: Int? = null
    /**
     * Rating is the only floating-point field. It is decoded and encoded with the Double
     * serializer, so an integer such as 4 in the input is read as 4.0.
     */
    var rating: Double? = null
    var sort: Int? = null
    var status: Int? = null
    var createdAt: String? = null
    /**
     * Media is a nested object, read and written by PictureItem's own serializer.
     */
    var media: PictureItem? = null

    /**
     * The other eight fields already start null from their initializers, so only id needs
     * assigning.
     */
    constructor() {
        this.id = null
    }

    // Bits of seen mark which fields were present in the input
    internal constructor(
        seen: Int,
        id: Int?,
        companyId: Int?,
        message: String?,
        videoStatus: Int?,
        rating: Double?,
        sort: Int?,
        status: Int?,
        createdAt: String?,
        media: PictureItem?
    ) {
        // Field index i is tested with bit 1 shl i, up to 0x100 for media at index 8. For input
        // holding id, rating and media the mask is 0x1 or 0x10 or 0x100 = 0x111, so the other six
        // fields are null.
        if ((seen and 0x1) == 0) {
            this.id = null
        } else {
            this.id = id
        }
        if ((seen and 0x2) == 0) {
            this.companyId = null
        } else {
            this.companyId = companyId
        }
        if ((seen and 0x4) == 0) {
            this.message = null
        } else {
            this.message = message
        }
        if ((seen and 0x8) == 0) {
            this.videoStatus = null
        } else {
            this.videoStatus = videoStatus
        }
        if ((seen and 0x10) == 0) {
            this.rating = null
        } else {
            this.rating = rating
        }
        if ((seen and 0x20) == 0) {
            this.sort = null
        } else {
            this.sort = sort
        }
        if ((seen and 0x40) == 0) {
            this.status = null
        } else {
            this.status = status
        }
        if ((seen and 0x80) == 0) {
            this.createdAt = null
        } else {
            this.createdAt = createdAt
        }
        // Bit 0x100 is the ninth and highest bit, so the mask needs at least nine bits of the Int.
        if ((seen and 0x100) == 0) {
            this.media = null
        } else {
            this.media = media
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is FeedbackData -> return false
        }

        // The cast is always valid here, since the when above has already returned for any
        // non-FeedbackData value.
        val that = other as FeedbackData
        when {
            // Two entries with the same id are equal whatever their message, rating or media hold.
            // Two entries with null ids are also equal.
            this.id != that.id -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        // Hashing only id keeps hashCode consistent with equals; a null id hashes to 0.
        var result = id?.hashCode() ?: 0
        return result
    }

    override fun toString(): String {
        return "FeedbackData(id=$id)"
    }

    companion object {
        @OptIn(InternalSerializationApi::class)
        object FeedbackDataSerializer : GeneratedSerializer<FeedbackData> {
            override val descriptor: SerialDescriptor
                = run {
                    // Nine elements are declared. Their order fixes the indices used by
                    // childSerializers, deserialize, serialize and the constructor's bit tests, so
                    // adding or reordering one means changing all of them. Each element is marked
                    // optional, so any key may be missing.
                    val serialDesc = PluginGeneratedSerialDescriptor("FeedbackData", this, 9)
                    serialDesc.addElement("id", true)
                    // Serial names are snake_case, so companyId travels as company_id, videoStatus
                    // as video_status and createdAt as created_at.
                    serialDesc.addElement("company_id", true)
                    serialDesc.addElement("message", true)
                    serialDesc.addElement("video_status", true)
                    serialDesc.addElement("rating", true)
                    serialDesc.addElement("sort", true)
                    serialDesc.addElement("status", true)
                    serialDesc.addElement("created_at", true)
                    serialDesc.addElement("media", true)
                    serialDesc
                }

            /**
             * The entries follow descriptor order: four Int slots, two String slots, one Double
             * and one PictureItem slot, all nullable.
             */
            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(
                    Int.serializer().nullable,
                    Int.serializer().nullable,
                    String.serializer().nullable,
                    Int.serializer().nullable,
                    Double.serializer().nullable,
                    Int.serializer().nullable,
                    Int.serializer().nullable,
                    String.serializer().nullable,
                    PictureItem.serializer().nullable
                )
            }

            override fun typeParametersSerializers(): Array<KSerializer<*>> {
                return super.typeParametersSerializers()
            }

            override fun deserialize(decoder: Decoder): FeedbackData {
                val descriptor = descriptor
                val compositeDecoder = decoder.beginStructure(descriptor)
                compositeDecoder.decodeSequentially()
                var id: Int? = null
                var companyId: Int? = null
                var message: String? = null
                var videoStatus: Int? = null
                var rating: Double? = null
                var sort: Int? = null
                var status: Int? = null
                var createdAt: String? = null
                var media: PictureItem? = null
                var updateFrom = 0
                var shouldUpdate = true
                // The decoder yields one element index per key until it returns -1 for the end of
                // the object. A key that appears twice overwrites the earlier value and sets the
                // same bit again.
                while (shouldUpdate) {
                    val nextIndex = compositeDecoder.decodeElementIndex(descriptor)
                    // Indices outside 0 to 8 that are not -1 raise UnknownFieldException.
                    when (nextIndex) {
                        0 -> {
                            id = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 0, Int.serializer(), id
                            )
                            updateFrom = updateFrom or 0x1
                        }
                        1 -> {
                            companyId = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 1, Int.serializer(), companyId
                            )
                            updateFrom = updateFrom or 0x2
                        }
                        2 -> {
                            message = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 2, String.serializer(), message
                            )
                            updateFrom = updateFrom or 0x4
                        }
                        3 -> {
                            videoStatus = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 3, Int.serializer(), videoStatus
                            )
                            updateFrom = updateFrom or 0x8
                        }
                        4 -> {
                            rating = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 4, Double.serializer(), rating
                            )
                            updateFrom = updateFrom or 0x10
                        }
                        5 -> {
                            sort = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 5, Int.serializer(), sort
                            )
                            updateFrom = updateFrom or 0x20
                        }
                        6 -> {
                            status = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 6, Int.serializer(), status
                            )
                            updateFrom = updateFrom or 0x40
                        }
                        7 -> {
                            createdAt = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 7, String.serializer(), createdAt
                            )
                            updateFrom = updateFrom or 0x80
                        }
                        // The nested media object is decoded entirely by PictureItem's serializer
                        // before the loop asks for the next key.
                        8 -> {
                            media = compositeDecoder.decodeNullableSerializableElement(
                                descriptor,
                                8,
                                PictureItem.serializer(),
                                media
                            )
                            updateFrom = updateFrom or 0x100
                        }
                        -1 -> shouldUpdate = false
                        else -> throw UnknownFieldException(nextIndex)
                    }
                }
                // Closes the structure only after every element has been read; an exception from
                // any element skips it.
                compositeDecoder.endStructure(descriptor)
                // The mask goes first so the constructor can decide field by field whether to keep
                // the decoded value or leave null.
                return FeedbackData(
                    updateFrom,
                    id,
                    companyId,
                    message,
                    videoStatus,
                    rating,
                    sort,
                    status,
                    createdAt,
                    media
                )
            }

            override fun serialize(encoder: Encoder, value: FeedbackData) {
                val descriptor = descriptor
                val jsonWriter = encoder.beginStructure(descriptor)
                val output = jsonWriter
                val jsonWriter_descriptor = descriptor
                // A null field is written only when shouldEncodeElementDefault returns true.
                // Otherwise its key is omitted, so an entry with only id 7 and rating 4.5 encodes
                // as {"id":7,"rating":4.5} under a format that skips defaults.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 0) || value.id != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 0, Int.serializer(), value?.id
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 1) || value.companyId != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 1, Int.serializer(), value?.companyId
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 2) || value.message != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 2, String.serializer(), value?.message
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 3)
                    || value.videoStatus != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 3, Int.serializer(), value?.videoStatus
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 4) || value.rating != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 4, Double.serializer(), value?.rating
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 5) || value.sort != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 5, Int.serializer(), value?.sort
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 6) || value.status != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 6, Int.serializer(), value?.status
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 7) || value.createdAt != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 7, String.serializer(), value?.createdAt
                    )
                }
                // A non-null media is handed to PictureItem's serializer, which writes the nested
                // object.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 8) || value.media != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        8,
                        PictureItem.serializer(),
                        value?.media
                    )
                }
                // Closes the structure after all nine elements have been written or skipped.
                jsonWriter.endStructure(descriptor)
            }
        }

        /**
         * Returns the single FeedbackDataSerializer object, so every call yields the same
         * instance.
         */
        fun serializer(): KSerializer<FeedbackData> {
            return FeedbackDataSerializer
        }
    }
}
