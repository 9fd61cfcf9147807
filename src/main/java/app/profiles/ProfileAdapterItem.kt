/*
 * Represents one list row that can carry a profile, product, feedback, order, order upload or
 * input field payload, with the integer type telling rows apart. Only type goes through the
 * constructor, and all payloads are optional mutable properties set afterwards. The key property
 * folds profile, product and feedback content into one hash. equals and hashCode look only at
 * type, so content changes show up in key but not in equality.
 */
package app.profiles

import kotlinx.serialization.Serializable
import ru.talvomex.mmrs.toHashed
import unnamed.FeedbackData
import unnamed.OrderDataResponse
import unnamed.OrderUploadData
import unnamed.ProductData

@Serializable
data class ProfileAdapterItem(
    val type:Int,
) {
    var productData:ProductData?=null
    @Serializable(with = FeedbackData.Companion.FeedbackDataSerializer::class)
    var feedbackData:FeedbackData?=null
    var profileData:ProfileData?=null
    @Serializable(with = OrderDataResponse.Serializer::class)
    var orderDataResponse: OrderDataResponse?=null
    @Serializable(with = OrderUploadData.Serializer::class)
    var orderUploadData: OrderUploadData?=null
    var positionInBranch:Int=0
    var totalInBranch:Int=0
    var branchRaw:Int=-1
    var inputFieldData: ProfileOrderInputFieldData?=null
    var page: Int?=null
    var perPage: Int?=null

    // Hash of the item's displayed content
    val key:String get(){
        val profileCompanyId = profileData?.companyId?:0
        // The description is hashed on its own, then hashed again with the other text, and a
        // missing profile contributes an empty string.
        val profileNameAllText = profileData?.let{(it.nameWithCompany+it.citiesText+it.description.toString().toHashed()+it.contactsText).toHashed()}?:""
        val branchRaw = branchRaw
        val productId = productData?.productId?:0
        val productText = productData?.let { "${it.productId}/${it.name?:""}/${it.price?:""}/${it.currency}/${it.description}/${it.media?.joinToString{it.url.toString()} ?:""}".toHashed() }?:""
        val feedbackId = feedbackData?.id?:0
        var feedbackText =""
        feedbackData?.let{
            var feedbackMedia =""
            it.media?.let{
                feedbackMedia = it.hash?:""
            }
            feedbackText = "${it.id?:0}/${it.companyId?:0}/${it.message?:""}/${it.videoStatus?:0}/${it.rating?:0.0}/${feedbackMedia}".toHashed()
        }
        // Order, upload, input field and paging fields are not part of the key.
        return "$type/${profileCompanyId}(profile:${profileNameAllText})/${branchRaw}/${productId}(product:${productText})/${feedbackId}(feedback: ${feedbackText})".toHashed()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileAdapterItem) return false
        // Items of the same type are equal even when their payloads differ.
        return type == other.type
    }
    override fun hashCode(): Int {
        return type
    }
}
