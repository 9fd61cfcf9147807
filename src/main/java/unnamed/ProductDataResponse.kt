/*
 * Holds a product API reply: status codes, a single product or a product list with page counters,
 * and an error text. Every property defaults to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class ProductDataResponse(
    var internalStatus:  Int?              = null
) {
    var status:       Int?              = null
    var product:      ProductData?      = null
    var products:     List<ProductData>? = null
    var error:        String?           = null
    var pageTotal:    Int?              = null
    var perPage:      Int?              = null
    var page:         Int?              = null

    /**
     * Compares only internalStatus, so two replies with the same status but different products or
     * errors are equal. hashCode follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when (other) {
            is ProductDataResponse -> {
                if (this.internalStatus != other.internalStatus) return false
                true
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        return internalStatus?.hashCode() ?: 0
    }

    override fun toString() = "ProductDataResponse(internalStatus=$internalStatus)"
}
