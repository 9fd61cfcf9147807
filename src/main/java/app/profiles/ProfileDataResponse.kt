/*
 * Models a paged profile reply with status fields, a profile list, a single profile and paging
 * numbers, and pairs it with an explicit kotlinx GeneratedSerializer that maps eleven elements by
 * index. The descriptor fixes the index order 0 to 10, and serialize, deserialize and
 * childSerializers all rely on that same order. Index 5 takes its list serializer from the
 * companion's cached_serializers array. Decoding fills local variables in whatever order keys
 * arrive, records the indices it has seen in a bitmask, then builds the object through its
 * constructor and property setters. Absent elements come back null, and null elements are left out
 * on encode unless the encoder asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.profiles

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Only internalStatus goes through the constructor; every other field is a mutable property with a
 * null default, set after construction, which is why deserialize fills them inside apply.
 */
data class ProfileDataResponse(
    var internalStatus: Int? = null
) {
    var success: String? = null
    var message: String? = null
    var messId: Int? = null
    var status: Int? = null
    /**
     * Descriptor element 5; read and written with the ListSerializer over
     * ProfileData.ProfileSerializer held in cached_serializers, so an empty JSON array gives an
     * empty list and null gives null.
     */
    var profiles: List<ProfileData>? = null
    var profile: ProfileData? = null
    var error: String? = null
    var pageTotal: Int? = null
    var perPage: Int? = null
    var page: Int? = null

    override fun hashCode(): Int {
        return internalStatus.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileDataResponse) return false

        if (internalStatus != other.internalStatus) return false

        return true
    }

    override fun toString(): String {
        return "ProfileDataResponse(internalStatus=$internalStatus)"
    }

    companion object { // static
        /**
         * profilesDir and profilesKey together give the path profiles/profiles.json that
         * CompanyProfileCache reads when called without an index.
         */
        val profilesDir = "profiles"
        val profilesKey = "profiles"
        val profileKey = "profile"

        // only the "profiles" element (index 5) needs a cached serializer
        val cached_serializers: Array<KSerializer<*>?> = arrayOf(
            null, null, null, null, null,
            ListSerializer(ProfileData.ProfileSerializer),
            null, null, null, null, null
        )

        fun serializer(): KSerializer<ProfileDataResponse> {
            return ProfileDataResponseSerializer
        }
    }

    /**
     * GeneratedSerializer adds childSerializers and typeParametersSerializers to the KSerializer
     * members; every method below hard-codes element indices that must match the descriptor's
     * order.
     */
    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    object ProfileDataResponseSerializer : GeneratedSerializer<ProfileDataResponse> {
        /**
         * Element order here fixes the indices 0 to 10 used by every branch and bit below, so
         * inserting an element means renumbering all of them in serialize, deserialize and
         * childSerializers.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("ru.talvomex.mmrs.api.profiles.ProfileDataResponse") {
                // Every element is optional, so a JSON object with any subset of these keys, even
                // {}, decodes without a missing-field error.
                element("internalStatus", Int.serializer().nullable.descriptor, isOptional = true)
                element("success", String.serializer().nullable.descriptor, isOptional = true)
                element("message", String.serializer().nullable.descriptor, isOptional = true)
                // The JSON key is mess_id while the property is messId; the decoder matches on
                // this element name, so a key spelled messId would be treated as unknown.
                element("mess_id", Int.serializer().nullable.descriptor, isOptional = true)
                element("status", Int.serializer().nullable.descriptor, isOptional = true)
                // Unchecked cast, sound only while slot 5 of cached_serializers stays a
                // ListSerializer of ProfileData; the same cast recurs in childSerializers,
                // serialize and deserialize.
                element(
                    "profiles",
                    (cached_serializers[5] as KSerializer<List<ProfileData>>).nullable.descriptor,
                    isOptional = true
                )
                // The single-profile element uses ProfileData.ProfileSerializer directly, wrapped
                // nullable so a JSON null is accepted.
                element("profile", ProfileData.ProfileSerializer.nullable.descriptor, isOptional = true)
                element("error", String.serializer().nullable.descriptor, isOptional = true)
                element("pageTotal", Int.serializer().nullable.descriptor, isOptional = true)
                element("perPage", Int.serializer().nullable.descriptor, isOptional = true)
                element("page", Int.serializer().nullable.descriptor, isOptional = true)
            }
        /**
         * Alias of the companion array, so all three serializer methods read the same list
         * serializer, built once with the companion.
         */
        val serializers = cached_serializers

        /**
         * One serializer per element in descriptor order, each wrapped nullable because every
         * property may hold null; index 5 reuses the cached list serializer.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                Int.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                Int.serializer().nullable,
                Int.serializer().nullable,
                (serializers[5] as KSerializer<List<ProfileData>>).nullable,
                ProfileData.ProfileSerializer.nullable,
                String.serializer().nullable,
                Int.serializer().nullable,
                Int.serializer().nullable,
                Int.serializer().nullable
            )
        }

        /**
         * Writes each element only when it is non-null or the encoder asks for defaults; with
         * encodeDefaults off, which JsonConfigurer leaves untouched, a response holding only page
         * = 2 encodes to {"page":2}.
         */
        override fun serialize(encoder: Encoder, input: ProfileDataResponse) {
            val output = encoder.beginStructure(descriptor)

            input.internalStatus.let {
                // The null test stands in for a default check because null is each property's
                // default, so any non-null value is always written.
                if (output.shouldEncodeElementDefault(descriptor, 0) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        0,
                        Int.serializer(),
                        input.internalStatus
                    ) // 0 internalStatus
                }
            }

            input.success.let {
                if (output.shouldEncodeElementDefault(descriptor, 1) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        1,
                        String.serializer(),
                        input.success
                    ) // 1 success
                }
            }

            input.message.let {
                if (output.shouldEncodeElementDefault(descriptor, 2) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        2,
                        String.serializer(),
                        input.message
                    ) // 2 message
                }
            }

            input.messId.let {
                if (output.shouldEncodeElementDefault(descriptor, 3) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        3,
                        Int.serializer(),
                        input.messId
                    ) // 3 mess_id
                }
            }

            input.status.let {
                if (output.shouldEncodeElementDefault(descriptor, 4) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        4,
                        Int.serializer(),
                        input.status
                    ) // 4 status
                }
            }

            // An empty list is not null, so it is still written, as an empty JSON array.
            input.profiles.let {
                if (output.shouldEncodeElementDefault(descriptor, 5) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        5,
                        serializers[5] as KSerializer<List<ProfileData>>,
                        input.profiles
                    ) // 5 list profiles
                }
            }

            input.profile.let {
                if (output.shouldEncodeElementDefault(descriptor, 6) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        6,
                        ProfileData.ProfileSerializer,
                        input.profile
                    ) // 6 profile
                }
            }

            input.error.let {
                if (output.shouldEncodeElementDefault(descriptor, 7) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        7,
                        String.serializer(),
                        input.error
                    ) // 7 error
                }
            }

            input.pageTotal.let {
                if (output.shouldEncodeElementDefault(descriptor, 8) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        8,
                        Int.serializer(),
                        input.pageTotal
                    ) // 8 pageTotal
                }
            }

            input.perPage.let {
                if (output.shouldEncodeElementDefault(descriptor, 9) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        9,
                        Int.serializer(),
                        input.perPage
                    ) // 9 perPage
                }
            }

            input.page.let {
                if (output.shouldEncodeElementDefault(descriptor, 10) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        10,
                        Int.serializer(),
                        input.page
                    ) // 10 page
                }
            }

            // Must come after all eleven element writes so the format can close the object.
            output.endStructure(descriptor)
        }

        /**
         * Reads elements in whatever order the decoder reports them, not descriptor order, keeps
         * each in a local, and builds the result only after DECODE_DONE; an index outside 0 to 10
         * raises UnknownFieldException.
         */
        override fun deserialize(decoder: Decoder): ProfileDataResponse {
            val descriptor = descriptor
            // Shadows the parameter with the composite decoder; all element reads and endStructure
            // must go through this one.
            val decoder = decoder.beginStructure(descriptor)
            decoder.decodeSequentially()

            // Every local starts null, which is also what an absent element yields in the result.
            var local_internalStatus: Int? = null
            var local_success: String? = null
            var local_message: String? = null
            var local_messId: Int? = null
            var local_status: Int? = null
            var local_profiles: List<ProfileData>? = null
            var local_profile: ProfileData? = null
            var local_error: String? = null
            var local_pageTotal: Int? = null
            var local_perPage: Int? = null
            var local_page: Int? = null

            // Bit n is set once element n has been read; for input {"status":1,"page":3} bits 4
            // and 10 are set, giving 16 + 1024 = 1040.
            var bits = 0

            loop@ while (true) {
                when (val index =
                    decoder.decodeElementIndex(descriptor)) { // Read the element index or DECODE_DONE
                    DECODE_DONE -> break@loop
                    0 -> {
                        local_internalStatus = decoder.decodeNullableSerializableElement(
                            descriptor,
                            0,
                            Int.serializer(),
                            local_internalStatus
                        )
                        bits = bits or (1 shl 0)
                    } // 0
                    1 -> {
                        local_success = decoder.decodeNullableSerializableElement(
                            descriptor,
                            1,
                            String.serializer(),
                            local_success
                        )
                        bits = bits or (1 shl 1)
                    } // 1
                    2 -> {
                        local_message = decoder.decodeNullableSerializableElement(
                            descriptor,
                            2,
                            String.serializer(),
                            local_message
                        )
                        bits = bits or (1 shl 2)
                    } // 2
                    3 -> {
                        local_messId = decoder.decodeNullableSerializableElement(
                            descriptor,
                            3,
                            Int.serializer(),
                            local_messId
                        )
                        bits = bits or (1 shl 3)
                    } // 3
                    4 -> {
                        local_status = decoder.decodeNullableSerializableElement(
                            descriptor,
                            4,
                            Int.serializer(),
                            local_status
                        )
                        bits = bits or (1 shl 4)
                    } // 4
                    // An explicit "profiles": null still sets bit 5, but profiles ends null
                    // exactly as it does for a missing key.
                    5 -> {
                        local_profiles = decoder.decodeNullableSerializableElement(
                            descriptor,
                            5,
                            serializers[5] as KSerializer<List<ProfileData>>, // cached_serializers
                            local_profiles
                        )
                        bits = bits or (1 shl 5)
                    } // 5
                    6 -> {
                        local_profile = decoder.decodeNullableSerializableElement(
                            descriptor,
                            6,
                            ProfileData.ProfileSerializer,
                            local_profile
                        )
                        bits = bits or (1 shl 6)
                    } // 6
                    7 -> {
                        local_error = decoder.decodeNullableSerializableElement(
                            descriptor,
                            7,
                            String.serializer(),
                            local_error
                        )
                        bits = bits or (1 shl 7)
                    } // 7
                    8 -> {
                        local_pageTotal = decoder.decodeNullableSerializableElement(
                            descriptor,
                            8,
                            Int.serializer(),
                            local_pageTotal
                        )
                        bits = bits or (1 shl 8)
                    } // 8
                    9 -> {
                        local_perPage = decoder.decodeNullableSerializableElement(
                            descriptor,
                            9,
                            Int.serializer(),
                            local_perPage
                        )
                        bits = bits or (1 shl 9)
                    } // 9
                    10 -> {
                        local_page = decoder.decodeNullableSerializableElement(
                            descriptor,
                            10,
                            Int.serializer(),
                            local_page
                        )
                        bits = bits or (1 shl 10)
                    } // 10
                    else -> throw UnknownFieldException(index)

                }
            }
            // Closes the structure before the result is built; for Json this consumes the closing
            // brace, so the reader is positioned after the object.
            decoder.endStructure(descriptor)
            // internalStatus goes through the constructor and the other ten fields through apply;
            // each test picks null when the bit is clear and the decoded local otherwise.
            return ProfileDataResponse(
                if ((bits and (1 shl 0)) == 0) null else local_internalStatus
            ).apply {
                // Since each local starts null and each default is null, the result equals the
                // local whether or not the bit is set.
                this.success = if ((bits and (1 shl 1)) == 0) null else local_success
                this.message = if ((bits and (1 shl 2)) == 0) null else local_message
                this.messId = if ((bits and (1 shl 3)) == 0) null else local_messId
                this.status = if ((bits and (1 shl 4)) == 0) null else local_status
                this.profiles = if ((bits and (1 shl 5)) == 0) null else local_profiles
                this.profile = if ((bits and (1 shl 6)) == 0) null else local_profile
                this.error = if ((bits and (1 shl 7)) == 0) null else local_error
                this.pageTotal = if ((bits and (1 shl 8)) == 0) null else local_pageTotal
                this.perPage = if ((bits and (1 shl 9)) == 0) null else local_perPage
                this.page = if ((bits and (1 shl 10)) == 0) null else local_page
            }
        }

        /**
         * The class takes no type parameters, so there are no type-argument serializers to report.
         */
        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
    }
}
