package activation

import kotlinx.serialization.Serializable

/**
 * The decrypted contacts of an activation answer: the seller and the token for uploads.
 */
@Serializable
class ActivationContactsData(
    val companyId: Int? = null,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val token: String? = null
)
