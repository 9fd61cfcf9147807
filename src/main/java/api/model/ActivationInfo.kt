package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.talvomex.mmrs.api.VisitkaModel

/**
 * The meta block of an order's index.json. Missing keys keep these defaults; checked and isStream
 * stay null when the server leaves them out.
 */
@Serializable
class ActivationInfo(val id: String = "") {
    var cloud: Int = 0
    var name: String? = ""
    val dir: String = ""
    val companyId: Int = -1
    val category: Int = 0
    /** An unpurchased order is never loaded ("the_photo_doesnt_bought"). */
    val notPurchased: Boolean = false
    /** When true, skippable media types are neither downloaded nor verified. */
    val checked: Boolean? = null
    /** 3, 5, 6, 7, 8 and 9 download each media file on its own; other types get data.zip. */
    val activationType: Int = 0
    val flaer: FlaerModel? = null
    /** The business card shown on the marker. */
    val visitka: VisitkaModel? = null
    val isStream: Boolean? = null
    /** The QR text an instant-app import keeps for this order. */
    val configValue: String = ""
    /** Shown as the gallery row's title. */
    val company: String? = null
    /** The order's code in share links. */
    val code: String = ""
    val qrFirst: String = ""
    val qrSecond: String = ""
    val zone: String = ""
    val group: String = ""
    /** The order number an activation key is saved under. */
    val number: Int = 0
    val created: String = ""
    val modified: String = ""
    @SerialName("modified_to")
    val modifiedTo: String = ""
    @SerialName("modified_limit")
    val modifiedLimit: Int = 0
    /** Until when (IndexModel.dateFormat) the buyer's own clip may be changed. */
    val expiresAt: String? = null
    /** Clip changes left. */
    val remaining: Int? = null
    /** Marks the instant-app clip alert as shown for this order (TriggerController). */
    val cookie: String? = null
}
