package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, so an absent success reads as false.
 */
@Serializable
@SerialName("ru.talvomex.mmrs.activationapi.ActivationAPIResult")
data class ActivationAPIResult(
    val success: Boolean = false,
    val message: String = "",
    val mess_id: Int = 0
) {
    // Declared in the body so it is left out of equals, hashCode and toString.
    var data: ActivationAPIResultData? = null
}
