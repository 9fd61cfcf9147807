/*
 * Serializable item with an id, an optional hash and a required answer; decoding fails without id
 * or answer.
 */
package activation

import api.model.ResponseMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.activationapi.ActivationAPIResultDataItem")
class ActivationAPIResultDataItem(
    val id: Int,
    val hash: String? = null,
    val answer: ResponseMessage
)
