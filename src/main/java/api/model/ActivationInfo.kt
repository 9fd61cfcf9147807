package api.model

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
}
