package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer for one activated order. mess_id carries the code (404 not found, 406 limit
 * reached, 421 parse error, 455 demo); contacts is an encrypted payload.
 */
@Serializable
class ResponseMessage(
    val success: Boolean = false,
    @SerialName("mess_id") val messId: Int = 0,
    val message: String? = null,
    val contacts: String? = null,
    val status: Int? = null
)
