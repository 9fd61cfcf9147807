package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * items has no default, so decoding fails when the field is absent.
 */
@Serializable
@SerialName("ru.talvomex.mmrs.activationapi.ActivationAPIResultData")
data class ActivationAPIResultData(val items: List<ActivationAPIResultDataItem>)
