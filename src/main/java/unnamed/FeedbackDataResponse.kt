/*
 * Wraps a reply that can carry a status, an error text, one review, a list of reviews and paging
 * numbers. It is converted through FeedbackDataResponseSerializer, reached through the companion's
 * serializer function. Decoding follows the same mask scheme as FeedbackData: each key seen sets
 * one bit, and the internal constructor keeps only the values whose bit is set. The review list is
 * decoded through a list serializer kept in the companion's serializers array at slot 4. Both
 * single and listed reviews are delegated to FeedbackData's serializer. Equality, hashing and the
 * string form use internalStatus alone.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Unlike Discount, this class carries no serializer annotation, so callers pass
 * FeedbackDataResponse.serializer() explicitly.
 */
class FeedbackDataResponse {
    /**
     * InternalStatus is the one field the public constructors set, and the only field compared by
     * equals and hashCode.
     */
    var internalStatus: Int? = null

    var status: Int? = null
    var error: String? = null
    var review: FeedbackData? = null
    /**
     * Decoding builds this list with a ListSerializer of FeedbackData.
     */
    var reviews: List<FeedbackData>? = null
    var pageTotal: Int? = null
    var perPage: Int? = null
    var page: Int? = null

    /**
     * Delegates with null, so a response built this way has every field null.
     */
    constructor() : this(null)

    constructor(internalStatus: Int?) {
        this.internalStatus = internalStatus
    }

    // Bits of seen mark which fields were present in the input
    internal constructor(
        seen: Int,
        internalStatus: Int?,
        status: Int?,
        error: String?,
        review: FeedbackData?,
        reviews: List<FeedbackData>?,
        pageTotal: Int?,
        perPage: Int?,
        page: Int?
    ) {
        // Field index i is tested with bit 1 shl i. A reply holding status, reviews and pageTotal
        // gives 0x2 or 0x10 or 0x20 = 0x32, leaving internalStatus, error, review, perPage and
        // page null.
        if ((seen and 0x1) == 0) {
            this.internalStatus = null
        } else {
            this.internalStatus = internalStatus
        }
        if ((seen and 0x2) == 0) {
            this.status = null
        } else {
            this.status = status
        }
        if ((seen and 0x4) == 0) {
            this.error = null
        } else {
            this.error = error
        }
        if ((seen and 0x8) == 0) {
            this.review = null
        } else {
            this.review = review
        }
        // Whatever list object arrives is stored as is.
        if ((seen and 0x10) == 0) {
            this.reviews = null
        } else {
            this.reviews = reviews
        }
        if ((seen and 0x20) == 0) {
            this.pageTotal = null
        } else {
            this.pageTotal = pageTotal
        }
        if ((seen and 0x40) == 0) {
            this.perPage = null
        } else {
            this.perPage = perPage
        }
        if ((seen and 0x80) == 0) {
            this.page = null
        } else {
            this.page = page
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is FeedbackDataResponse -> return false
        }

        // The cast is always valid here, since the when above has already returned for any other
        // type.
        val that = other as FeedbackDataResponse
        when {
            // Two responses with the same internalStatus are equal even when their reviews, errors
            // or paging differ.
            this.internalStatus != that.internalStatus -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        // A null internalStatus hashes to 0, matching equals treating two nulls as equal.
        var result = internalStatus?.hashCode() ?: 0
        return result
    }

    override fun toString(): String {
        return "FeedbackDataResponse(internalStatus=$internalStatus)"
    }

    companion object {

        /**
         * Slots line up with element indices. Only slot 4, for reviews, holds a serializer; the
         * other slots are null because those elements use serializers built inline. Code that
         * reads slot 4 applies !!, so moving the reviews element requires moving this entry too.
         */
        @Suppress("UNCHECKED_CAST")
        val serializers = arrayOf<KSerializer<Any>?>(
            null,
            null,
            null,
            null,
            ListSerializer(FeedbackData.serializer()) as KSerializer<Any>,
            null,
            null,
            null
        )

        @OptIn(InternalSerializationApi::class)
        object FeedbackDataResponseSerializer : GeneratedSerializer<FeedbackDataResponse> {
            override val descriptor: SerialDescriptor
                = run {
                    // Eight elements are declared. Their order fixes the indices used by the
                    // serializers array, childSerializers, deserialize, serialize and the
                    // constructor's bit tests.
                    val serialDesc = PluginGeneratedSerialDescriptor(
                        "FeedbackDataResponse",
                        this,
                        8
                    )
                    // Serial names equal the property names, camelCase included. FeedbackData, by
                    // contrast, uses snake_case keys.
                    serialDesc.addElement("internalStatus", true)
                    serialDesc.addElement("status", true)
                    serialDesc.addElement("error", true)
                    serialDesc.addElement("review", true)
                    serialDesc.addElement("reviews", true)
                    serialDesc.addElement("pageTotal", true)
                    serialDesc.addElement("perPage", true)
                    serialDesc.addElement("page", true)
                    serialDesc
                }

            // Slot 4 reuses the companion's list serializer wrapped as nullable; the other slots
            // are built inline. All follow descriptor order.
            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(
                    Int.serializer().nullable,
                    Int.serializer().nullable,
                    String.serializer().nullable,
                    FeedbackData.serializer().nullable,
                    FeedbackDataResponse.serializers[4]!!.nullable,
                    Int.serializer().nullable,
                    Int.serializer().nullable,
                    Int.serializer().nullable
                )
            }

            override fun typeParametersSerializers(): Array<KSerializer<*>> {
                return super.typeParametersSerializers()
            }

            @Suppress("UNCHECKED_CAST")
            override fun deserialize(decoder: Decoder): FeedbackDataResponse {
                val descriptor = descriptor
                // A local copy of the companion array is read at slot 4 inside the loop.
                val serializers = serializers
                val compositeDecoder = decoder.beginStructure(descriptor)
                compositeDecoder.decodeSequentially()
                var internalStatus: Int? = null
                var status: Int? = null
                var error: String? = null
                var review: FeedbackData? = null
                var reviews: List<FeedbackData>? = null
                var pageTotal: Int? = null
                var perPage: Int? = null
                var page: Int? = null
                var updateFrom = 0
                var shouldUpdate = true
                // The decoder yields element indices until it returns -1 at the end of the object.
                // Repeated keys overwrite the earlier value and set the same bit again.
                while (shouldUpdate) {
                    val nextIndex = compositeDecoder.decodeElementIndex(descriptor)
                    // Any index other than 0 to 7 or -1 raises UnknownFieldException.
                    when (nextIndex) {
                        0 -> {
                            internalStatus = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 0, Int.serializer(), internalStatus
                            )
                            updateFrom = updateFrom or 0x1
                        }
                        1 -> {
                            status = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 1, Int.serializer(), status
                            )
                            updateFrom = updateFrom or 0x2
                        }
                        2 -> {
                            error = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 2, String.serializer(), error
                            )
                            updateFrom = updateFrom or 0x4
                        }
                        3 -> {
                            // A single review object is decoded with the same FeedbackData
                            // serializer that each list entry uses.
                            review = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 3, FeedbackData.serializer(), review
                            )
                            updateFrom = updateFrom or 0x8
                        }
                        4 -> {
                            // The companion array stores the serializer as KSerializer<Any>, so
                            // the result comes back untyped and is cast to the list type here;
                            // that cast is what the unchecked suppression covers.
                            reviews = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 4, serializers[4]!!, reviews
                            ) as List<FeedbackData>?
                            updateFrom = updateFrom or 0x10
                        }
                        5 -> {
                            pageTotal = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 5, Int.serializer(), pageTotal
                            )
                            updateFrom = updateFrom or 0x20
                        }
                        6 -> {
                            perPage = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 6, Int.serializer(), perPage
                            )
                            updateFrom = updateFrom or 0x40
                        }
                        7 -> {
                            page = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 7, Int.serializer(), page
                            )
                            updateFrom = updateFrom or 0x80
                        }
                        -1 -> shouldUpdate = false
                        else -> throw UnknownFieldException(nextIndex)
                    }
                }
                // Closes the structure only after the loop ends normally; a failing element skips
                // this call and the construction below.
                compositeDecoder.endStructure(descriptor)
                // The mask leads the arguments so the constructor can decide per field whether to
                // keep the decoded value.
                return FeedbackDataResponse(
                    updateFrom,
                    internalStatus,
                    status,
                    error,
                    review,
                    reviews,
                    pageTotal,
                    perPage,
                    page
                )
            }

            override fun serialize(encoder: Encoder, value: FeedbackDataResponse) {
                val descriptor = descriptor
                val serializers = serializers
                val jsonWriter = encoder.beginStructure(descriptor)
                val output = jsonWriter
                val jsonWriter_descriptor = descriptor
                // A null field is written only when shouldEncodeElementDefault returns true.
                // Otherwise the key is omitted, so a response holding only status 200 encodes as
                // {"status":200} under a format that skips defaults.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 0)
                    || value.internalStatus != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        0,
                        Int.serializer(),
                        value?.internalStatus
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 1)
                    || value.status != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        1,
                        Int.serializer(),
                        value?.status
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 2)
                    || value.error != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        2,
                        String.serializer(),
                        value?.error
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 3)
                    || value.review != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        3,
                        FeedbackData.serializer(),
                        value?.review
                    )
                }
                // A non-null list is encoded through slot 4 of the companion array, the same
                // serializer used for decoding.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 4)
                    || value.reviews != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        4,
                        serializers[4]!!,
                        value?.reviews
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 5)
                    || value.pageTotal != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        5,
                        Int.serializer(),
                        value?.pageTotal
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 6)
                    || value.perPage != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        6,
                        Int.serializer(),
                        value?.perPage
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 7)
                    || value.page != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor,
                        7,
                        Int.serializer(),
                        value?.page
                    )
                }
                // Closes the structure after the eight elements have been written or skipped.
                jsonWriter.endStructure(descriptor)
            }
        }

        /**
         * Returns the single FeedbackDataResponseSerializer object, so every call yields the same
         * instance.
         */
        fun serializer(): KSerializer<FeedbackDataResponse> {
            return FeedbackDataResponseSerializer
        }
    }
}
