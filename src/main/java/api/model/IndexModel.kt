/*
 * Serializable index holding activation meta, plus a hash, company, AR map and media table, each
 * defaulting to empty or null when absent.
 */
package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.api.IndexModel")
data class IndexModel(
    val meta: ActivationInfo
) {
    val hash: String = ""
    val company: CompanyModel? = null
    val arMap: Array<ArMapItem>? = null
    val mediaTable: Array<MediaTableItem>? = null

    companion object {
        const val dateFormat = "yyyy-MM-dd HH:mm:ss"
    }
}
