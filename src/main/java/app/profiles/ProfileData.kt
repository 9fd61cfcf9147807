/*
 * Holds a profile record that is read from and written to JSON through a hand-written
 * kotlinx.serialization serializer, and derives contact, hash and media summaries from it.
 * ProfileSerializer maps 22 element indices to JSON keys in its descriptor, and childSerializers,
 * deserialize, serialize and the companion serializers array all rely on that same index order, so
 * adding or moving a field means changing all of them together. Decoding records each key it sees
 * in a bit mask, requires "id", and fills absent keys with defaults, while encoding skips values
 * equal to those defaults unless the format asks for defaults. fromJsonString and toJsonString
 * wrap the shared JsonConfig.json instance, and the file-level Suppress lets the code reach
 * kotlinx.serialization internals such as throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.profiles

import android.util.Log
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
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
import ru.talvomex.mmrs.toHashed

/**
 * The with argument binds ProfileSerializer as this class's serializer, so the serializer() calls
 * in toJsonString and fromJsonString resolve to it.
 */
@Serializable(with = ProfileData.ProfileSerializer::class)
class ProfileData {
    /**
     * Read from the JSON key "id", the only element declared non-optional. A missing key fails
     * decoding, but an explicit null is accepted and leaves this null. equals and hashCode look at
     * this field alone.
     */
    var profileId: Int? = null

    /**
     * Falls back to a fixed string literal when "name" is absent, and the serializer omits the key
     * when the value equals that literal.
     */
    var name: String? = null

    /**
     * Read from "star"; the decoder holds it in a local called rating.
     */
    var star: Float? = null

    /**
     * Read from "company_id".
     */
    var companyId: Int? = null

    var avatar: PictureItem? = null

    var cities: String? = null

    /**
     * Elements may themselves be null; the safe calls in email, phone and contactsText tolerate
     * them.
     */
    var contacts: List<ProfileSocial?>? = null

    var description: String? = null

    /**
     * Read by isMediaEmpty and citiesText, where each item's type, url and hash decide the result.
     */
    var media: List<PictureItem>? = null

    var video: String? = null

    /**
     * Defaults to 5 when "viewsCount" is absent. This field and the next three are the only ones
     * whose decoding defaults are numbers instead of null.
     */
    var viewsCount: Int? = null

    /**
     * Defaults to 3 when "viewsContactsCount" is absent.
     */
    var viewsContactsCount: Int? = null

    /**
     * Read from "clients_count", with a default of 1800 when the key is absent.
     */
    var clientsCount: Int? = null

    /**
     * Read from "activations_count", with a default of 30000 when the key is absent.
     */
    var activationsCount: Int? = null

    /**
     * Read from "send_notification". This field and the notification fields below become null when
     * their key is absent.
     */
    var sendNotification: Int? = null

    var notificationDelay: String? = null

    var notificationMessage: String? = null

    var notificationTitle: String? = null

    var notificationLink: NotificationLink? = null

    /**
     * Read from "notification_id"; the decoder's local for it is notice_ads_id.
     */
    var notificationId: Int? = null

    var notificationImage: PictureItem? = null

    /**
     * Read from "notification_metas" through the list serializer stored at index 21 of the
     * companion's serializers array.
     */
    var notificationMetas: List<Int>? = null

    /**
     * Produces the JSON text for this profile with the shared JsonConfig.json instance;
     * fromJsonString in the companion is the reverse path.
     */
    fun toJsonString(): String {
        return JsonConfig.json.encodeToString(serializer(), this)
    }

    /**
     * Returns the value of the first contact whose type is exactly "email", or null when contacts
     * is null or no entry matches.
     */
    val email: String?
        get() = contacts?.find { it?.type == "email" }?.value

    /**
     * Same search as email, for the type "phone".
     */
    val phone: String?
        get() = contacts?.find { it?.type == "phone" }?.value

    /**
     * Joins each contact as its type followed by its value with no separator, then passes the text
     * to toHashed. A null contact contributes "nullnull", and a null list becomes the text "null"
     * through toString. For example, a single contact (phone, 123) gives "phone123" before
     * hashing.
     */
    val contactsText: String
        get() = (
            contacts?.joinToString("") {
                "${it?.type}${it?.value}"
            }.toString()
        ).toHashed()

    /**
     * Concatenates name, the avatar hash and the avatar's absolute url, then passes the result to
     * toHashed. Every null part appears as the text "null", so a profile with no name and no
     * avatar hashes "nullnullnull".
     */
    val nameWithCompany: String
        get() = (name + avatar?.hash + avatar?.getAbsoluteUrl()).toHashed()

    /**
     * Built from media, not cities. Each item's hash and absolute url are joined without
     * separators, and a null media list becomes the text "null" before toHashed is applied.
     */
    val citiesText: String
        get() = media?.joinToString("") { "${it.hash}${it.getAbsoluteUrl()}" }.toString().toHashed()

    // Images have no type or type 0, videos have type >= 1; only items with a url count
    val isMediaEmpty: Boolean
        get() {
            // Counts items with a null type or type 0 and a non-empty url. For example, an item
            // with type null and url "a" adds 1 here.
            val imagesCount = media?.count { (if (it.type != null) it.type==0 else true) && !it.url.isNullOrEmpty() } ?: 0
            // Counts items with type 1 or more and a non-empty url. An item with a negative type
            // is counted by neither line, so a list holding only such items reports empty.
            val videosCount = media?.count { (if (it.type != null) it.type!!>=1 else false) && !it.url.isNullOrEmpty() } ?: 0
            // True when both counts are zero, including when media is null or an empty list. For
            // example, an image with url "" plus a video with type 2 and url "v" gives 0 + 1, so
            // the result is false.
            return !(imagesCount+videosCount > 0)
        }

    /**
     * Hashes only profileId to stay consistent with equals. A null id hashes to 0, so every
     * profile without an id shares one hash value.
     */
    override fun hashCode(): Int {
        return profileId.hashCode()
    }

    /**
     * Two profiles are equal when their profileId values match, whatever their other fields hold,
     * so a profile edited in place still matches its entry in a set or map. Two profiles with null
     * ids are also equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileData) return false
        if (profileId != other.profileId) return false
        return true
    }

    /**
     * Prints only the id, so logging a profile shows no name, contacts or notification text.
     */
    override fun toString(): String {
        return "ProfileData(id=" + profileId + ")"
    }

    /**
     * The OptIn covers the internal serialization types used below. Implementing
     * GeneratedSerializer lets the descriptor obtain its element serializers from
     * childSerializers.
     */
    @OptIn(InternalSerializationApi::class)
    object ProfileSerializer : GeneratedSerializer<ProfileData> {
        /**
         * Declares 22 elements in index order, and that count must equal both the number of
         * addElement calls and the size of the array childSerializers returns. The second argument
         * to addElement marks an element optional; only "id" is marked required.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            "ru.talvomex.mmrs.api.profiles.ProfileData",
            this,
            22
        ).apply {
            // Index 0 maps to profileId. Because it is non-optional, its absence triggers
            // throwMissingFieldException after decoding.
            addElement("id", false)
            addElement("name", true)
            addElement("star", true)
            // Several JSON keys differ from the property names, such as "company_id" for
            // companyId, while "viewsCount" and "viewsContactsCount" keep camel case.
            addElement("company_id", true)
            addElement("avatar", true)
            addElement("cities", true)
            addElement("contacts", true)
            addElement("description", true)
            addElement("media", true)
            addElement("video", true)
            addElement("viewsCount", true)
            addElement("viewsContactsCount", true)
            // Elements 12 to 21 use snake_case keys; element 19, "notification_id", fills
            // notificationId.
            addElement("clients_count", true)
            addElement("activations_count", true)
            addElement("send_notification", true)
            addElement("notification_delay", true)
            addElement("notification_message", true)
            addElement("notification_title", true)
            addElement("notification_link", true)
            addElement("notification_id", true)
            addElement("notification_image", true)
            addElement("notification_metas", true)
        }

        /**
         * Returns one serializer per element in descriptor order. Each is made nullable, so JSON
         * null is accepted for every key, including "id".
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            val intSerializer = Int.serializer()
            val floatSerializer = Float.serializer()
            // Slots 6, 8 and 21 take list serializers from the companion array. The !! throws if
            // any of those slots is null, so that array must keep non-null entries there.
            return arrayOf(
                intSerializer.nullable,
                String.serializer().nullable,
                floatSerializer.nullable,
                intSerializer.nullable,
                PictureItem.serializer().nullable,
                String.serializer().nullable,
                serializers[6]!!.nullable,
                String.serializer().nullable,
                serializers[8]!!.nullable,
                String.serializer().nullable,
                intSerializer.nullable,
                intSerializer.nullable,
                intSerializer.nullable,
                intSerializer.nullable,
                intSerializer.nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                NotificationLink.serializer().nullable,
                intSerializer.nullable,
                PictureItem.serializer().nullable,
                serializers[21]!!.nullable
            )
        }

        /**
         * Reads elements in whatever order the input gives them. It keeps each value in a local
         * and sets bit i of bitMask for element i, then builds the profile, choosing a default for
         * every element whose bit stayed clear.
         */
        override fun deserialize(decoder: Decoder): ProfileData {
            val descriptor = descriptor
            val compositeDecoder = decoder.beginStructure(descriptor)
            compositeDecoder.decodeSequentially()
            // One bit per element: bit 0 (0x1) for id, up to bit 21 (0x00200000) for
            // notification_metas. All 22 bits fit in an Int.
            var bitMask = 0
            var id: Int? = null
            var name: String? = null
            var rating: Float? = null
            var company_id: Int? = null
            var avatar: PictureItem? = null
            var cities: String? = null
            var contacts: List<ProfileSocial?>? = null
            var description: String? = null
            var media: List<PictureItem>? = null
            var video: String? = null
            var viewsCount: Int? = null
            var viewsContactsCount: Int? = null
            var clientsCount: Int? = null
            var activationsCount: Int? = null
            var sendNotification: Int? = null
            var notice_delay: String? = null
            var notice_mess: String? = null
            var notice_title: String? = null
            var notice_link: NotificationLink? = null
            var notice_ads_id: Int? = null
            var notice_image: PictureItem? = null
            var notice_metas: List<Int>? = null
            // Set when decodeElementIndex reports the end of the structure with -1; the loop then
            // finishes the current when branch and breaks at the check below.
            var endCode = false
            while (true) {
                // Returns the descriptor index of the next key read, so the order of keys in the
                // input does not matter.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        endCode = true
                    }
                    0 -> {
                        // decodeNullableSerializableElement accepts an explicit JSON null, so
                        // "id": null still sets bit 0 and passes the required-field check, leaving
                        // profileId null.
                        id = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 0,
                            deserializer = Int.serializer(),
                            previousValue = id
                        )
                        bitMask = bitMask or 0x00000001
                    }
                    1 -> {
                        name = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 1,
                            deserializer = String.serializer(),
                            previousValue = name
                        )
                        bitMask = bitMask or 0x00000002
                    }
                    2 -> {
                        rating = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 2,
                            deserializer = Float.serializer(),
                            previousValue = rating
                        )
                        bitMask = bitMask or 0x00000004
                    }
                    3 -> {
                        company_id = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 3,
                            deserializer = Int.serializer(),
                            previousValue = company_id
                        )
                        bitMask = bitMask or 0x00000008
                    }
                    4 -> {
                        avatar = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 4,
                            deserializer = PictureItem.serializer(),
                            previousValue = avatar
                        )
                        bitMask = bitMask or 0x00000010
                    }
                    5 -> {
                        cities = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 5,
                            deserializer = String.serializer(),
                            previousValue = cities
                        )
                        bitMask = bitMask or 0x00000020
                    }
                    6 -> {
                        // The unchecked cast reuses the list serializer stored at index 6 of the
                        // companion array, whose elements are nullable ProfileSocial values.
                        contacts = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 6,
                            deserializer = serializers[6] as KSerializer<List<ProfileSocial?>>,
                            previousValue = contacts
                        )
                        bitMask = bitMask or 0x00000040
                    }
                    7 -> {
                        description = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 7,
                            deserializer = String.serializer(),
                            previousValue = description
                        )
                        bitMask = bitMask or 0x00000080
                    }
                    8 -> {
                        media = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 8,
                            deserializer = serializers[8] as KSerializer<List<PictureItem>>,
                            previousValue = media
                        )
                        bitMask = bitMask or 0x00000100
                    }
                    9 -> {
                        video = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 9,
                            deserializer = String.serializer(),
                            previousValue = video
                        )
                        bitMask = bitMask or 0x00000200
                    }
                    10 -> {
                        viewsCount = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 10,
                            deserializer = Int.serializer(),
                            previousValue = viewsCount
                        )
                        bitMask = bitMask or 0x00000400
                    }
                    11 -> {
                        viewsContactsCount = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 11,
                            deserializer = Int.serializer(),
                            previousValue = viewsContactsCount
                        )
                        bitMask = bitMask or 0x00000800
                    }
                    12 -> {
                        clientsCount = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 12,
                            deserializer = Int.serializer(),
                            previousValue = clientsCount
                        )
                        bitMask = bitMask or 0x00001000
                    }
                    13 -> {
                        activationsCount = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 13,
                            deserializer = Int.serializer(),
                            previousValue = activationsCount
                        )
                        bitMask = bitMask or 0x00002000
                    }
                    14 -> {
                        sendNotification = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 14,
                            deserializer = Int.serializer(),
                            previousValue = sendNotification
                        )
                        bitMask = bitMask or 0x00004000
                    }
                    15 -> {
                        notice_delay = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 15,
                            deserializer = String.serializer(),
                            previousValue = notice_delay
                        )
                        bitMask = bitMask or 0x00008000
                    }
                    16 -> {
                        notice_mess = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 16,
                            deserializer = String.serializer(),
                            previousValue = notice_mess
                        )
                        bitMask = bitMask or 0x00010000
                    }
                    17 -> {
                        notice_title = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 17,
                            deserializer = String.serializer(),
                            previousValue = notice_title
                        )
                        bitMask = bitMask or 0x00020000
                    }
                    18 -> {
                        notice_link = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 18,
                            deserializer = NotificationLink.serializer(),
                            previousValue = notice_link
                        )
                        bitMask = bitMask or 0x00040000
                    }
                    19 -> {
                        notice_ads_id = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 19,
                            deserializer = Int.serializer(),
                            previousValue = notice_ads_id
                        )
                        bitMask = bitMask or 0x00080000
                    }
                    20 -> {
                        notice_image = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 20,
                            deserializer = PictureItem.serializer(),
                            previousValue = notice_image
                        )
                        bitMask = bitMask or 0x00100000
                    }
                    21 -> {
                        notice_metas = compositeDecoder.decodeNullableSerializableElement(
                            descriptor = descriptor,
                            index = 21,
                            deserializer = serializers[21] as KSerializer<List<Int>>,
                            previousValue = notice_metas
                        )
                        bitMask = bitMask or 0x00200000
                    }
                    else -> throw UnknownFieldException(index)
                }
                // Checked after the when so that the end marker leaves the loop; any other index
                // outside 0 to 21 has already thrown UnknownFieldException.
                if (endCode) break
            }
            // Ends the structure before the missing-field check, so a missing id is reported only
            // after all input has been consumed.
            compositeDecoder.endStructure(descriptor)
            // For example, the input {"name":"a"} leaves bitMask at 0x2 with bit 0 clear, so
            // throwMissingFieldException is raised with the golden mask 1 and the descriptor to
            // name the missing element.
            if ((bitMask and 0x00000001) == 0) {
                throwMissingFieldException(bitMask, 1, descriptor)
            }
            // Builds the object through the no-argument constructor, then assigns every property.
            // The defaults come from the bit checks below, not from the property initializers,
            // which are all null. For example, {"id":7} gives bitMask 0x1: name becomes the
            // literal, the four counts become 5, 3, 1800 and 30000, and everything else is null.
            return ProfileData().also {
                // Needs no bit check, because reaching this line means bit 0 was set.
                it.profileId = id
                it.name =
                    if ((bitMask and 0x00000002) == 0) "Тест компания" else name
                it.star =
                    if ((bitMask and 0x00000004) == 0) null else rating
                it.companyId =
                    if ((bitMask and 0x00000008) == 0) null else company_id
                it.avatar =
                    if ((bitMask and 0x00000010) == 0) null else avatar
                it.cities =
                    if ((bitMask and 0x00000020) == 0) null else cities
                it.contacts =
                    if ((bitMask and 0x00000040) == 0) null else contacts
                it.description =
                    if ((bitMask and 0x00000080) == 0) null else description
                it.media =
                    if ((bitMask and 0x00000100) == 0) null else media
                it.video =
                    if ((bitMask and 0x00000200) == 0) null else video
                // For example, "viewsCount": null sets bit 10 and stores null, while leaving the
                // key out stores 5.
                it.viewsCount =
                    if ((bitMask and 0x00000400) == 0) 5 else viewsCount
                it.viewsContactsCount =
                    if ((bitMask and 0x00000800) == 0) 3 else viewsContactsCount
                it.clientsCount =
                    if ((bitMask and 0x00001000) == 0) 1800 else clientsCount
                it.activationsCount =
                    if ((bitMask and 0x00002000) == 0) 30000 else activationsCount
                it.sendNotification =
                    if ((bitMask and 0x00004000) == 0) null else sendNotification
                it.notificationDelay =
                    if ((bitMask and 0x00008000) == 0) null else notice_delay
                it.notificationMessage =
                    if ((bitMask and 0x00010000) == 0) null else notice_mess
                it.notificationTitle =
                    if ((bitMask and 0x00020000) == 0) null else notice_title
                it.notificationLink =
                    if ((bitMask and 0x00040000) == 0) null else notice_link
                it.notificationId =
                    if ((bitMask and 0x00080000) == 0) null else notice_ads_id
                it.notificationImage =
                    if ((bitMask and 0x00100000) == 0) null else notice_image
                it.notificationMetas =
                    if ((bitMask and 0x00200000) == 0) null else notice_metas
            }
        }

        /**
         * Always writes id, then writes each other element only when the format requests defaults
         * or the value differs from the default the decoder would fill in. As a result, decoding
         * the output restores the same values for these fields.
         */
        override fun serialize(encoder: Encoder, value: ProfileData) {
            val descriptor = descriptor
            val storage = encoder.beginStructure(descriptor)
            // Has no default check, matching the required "id" element; a null profileId is
            // written as JSON null.
            storage.encodeNullableSerializableElement(descriptor, 0, Int.serializer(), value.profileId)
            // Skips the key only when name equals the literal the decoder uses for an absent name.
            // A null name differs from that literal and is written as null.
            if (storage.shouldEncodeElementDefault(descriptor, 1) || value.name != "Тест компания") {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 1,
                    serializer = String.serializer(),
                    value = value.name
                )
            }
            // For each field whose decoding default is null, a null value is left out and any
            // other value is written.
            if (storage.shouldEncodeElementDefault(descriptor, 2) || value.star != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 2,
                    serializer = Float.serializer(),
                    value = value.star
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 3) || value.companyId != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 3,
                    serializer = Int.serializer(),
                    value = value.companyId
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 4) || value.avatar != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 4,
                    serializer = PictureItem.serializer(),
                    value = value.avatar
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 5) || value.cities != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 5,
                    serializer = String.serializer(),
                    value = value.cities
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 6) || value.contacts != null) {
                // Uses the same index-6 list serializer as decoding, so null elements inside the
                // list are kept.
                storage.encodeNullableSerializableElement(descriptor, 6, serializers[6] as KSerializer<List<ProfileSocial?>>, value.contacts)
            }
            if (storage.shouldEncodeElementDefault(descriptor, 7) || value.description != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 7,
                    serializer = String.serializer(),
                    value = value.description
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 8) || value.media != null) {
                storage.encodeNullableSerializableElement(descriptor, 8, serializers[8] as KSerializer<List<PictureItem>>, value.media)
            }
            if (storage.shouldEncodeElementDefault(descriptor, 9) || value.video != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 9,
                    serializer = String.serializer(),
                    value = value.video
                )
            }
            // Writes viewsCount when it is null or differs from 5. A value of 5 is omitted and
            // comes back as 5 through the decoder's default.
            if (storage.shouldEncodeElementDefault(descriptor, 10) || value.viewsCount == null || value.viewsCount != 5) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 10,
                    serializer = Int.serializer(),
                    value = value.viewsCount
                )
            }
            // The same rule with the default 3 for viewsContactsCount.
            if (storage.shouldEncodeElementDefault(descriptor, 11) || value.viewsContactsCount == null || value.viewsContactsCount != 3) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 11,
                    serializer = Int.serializer(),
                    value = value.viewsContactsCount
                )
            }
            // The same rule with the default 1800 for clientsCount.
            if (storage.shouldEncodeElementDefault(descriptor, 12) || value.clientsCount == null || value.clientsCount != 1800) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 12,
                    serializer = Int.serializer(),
                    value = value.clientsCount
                )
            }
            // The same rule with the default 30000 for activationsCount.
            if (storage.shouldEncodeElementDefault(descriptor, 13) || value.activationsCount == null || value.activationsCount != 30000) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 13,
                    serializer = Int.serializer(),
                    value = value.activationsCount
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 14) || value.sendNotification != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 14,
                    serializer = Int.serializer(),
                    value = value.sendNotification
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 15) || value.notificationDelay != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 15,
                    serializer = String.serializer(),
                    value = value.notificationDelay
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 16) || value.notificationMessage != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 16,
                    serializer = String.serializer(),
                    value = value.notificationMessage
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 17) || value.notificationTitle != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 17,
                    serializer = String.serializer(),
                    value = value.notificationTitle
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 18) || value.notificationLink != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 18,
                    serializer = NotificationLink.serializer(),
                    value = value.notificationLink
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 19) || value.notificationId != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 19,
                    serializer = Int.serializer(),
                    value = value.notificationId
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 20) || value.notificationImage != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 20,
                    serializer = PictureItem.serializer(),
                    value = value.notificationImage
                )
            }
            if (storage.shouldEncodeElementDefault(descriptor, 21) || value.notificationMetas != null) {
                storage.encodeNullableSerializableElement(
                    descriptor = descriptor,
                    index = 21,
                    serializer = serializers[21] as KSerializer<List<Int>>,
                    value = value.notificationMetas
                )
            }
            // Closes the structure opened by beginStructure; every element must be encoded before
            // this call.
            storage.endStructure(descriptor)
        }
    }

    /**
     * Holds the serializers array and the JSON entry point for callers that have text rather than
     * an object.
     */
    companion object {
        /**
         * Indexed by element number, with only slots 6, 8 and 21 filled: the list serializers for
         * contacts, media and notificationMetas. childSerializers, deserialize and serialize read
         * those slots directly, so the array must keep the descriptor's order and its length of
         * 22.
         */
        val serializers: Array<KSerializer<out Any>?> =
            arrayOf(null, null, null, null, null, null, ListSerializer(ProfileSocial.ProfileSocialSerializer.nullable), null,
                ListSerializer(PictureItem.serializer()),
                null, null, null, null, null, null, null, null, null, null, null, null,
            ListSerializer(Int.serializer()))

        /**
         * Returns null for null input and also for any text that fails to decode, including JSON
         * without "id". The exception is logged instead of thrown, so the return value alone does
         * not show which case occurred.
         */
        fun fromJsonString(json_str: String?): ProfileData? {
            if (json_str == null) return null
            var p: ProfileData? = null
            try {
                p = JsonConfig.json.decodeFromString(serializer(), json_str)
            } catch(e: Exception) {
                // Logs at error level under a fixed tag with the exception's text; p stays null
                // and is returned.
                Log.e("CameraAR-json", "Profile.fromJsonString error\n$e")
            }
            return p
        }
    }
}
