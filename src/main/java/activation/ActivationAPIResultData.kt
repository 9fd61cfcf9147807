package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * items has no default, so decoding fails when the field is absent. It is mutable because a new
 * single activation replaces its order's item in place.
 */
@Serializable
@SerialName("ru.talvomex.mmrs.activationapi.ActivationAPIResultData")
data class ActivationAPIResultData(val items: MutableList<ActivationAPIResultDataItem>?)
