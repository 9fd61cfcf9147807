/*
 * Serializable activation API reply; defaults let absent JSON keys decode to false, empty or zero.
 */
package ru.talvomex.mmrs.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIResult(
    var success: Boolean = false,
    var message: String = "",
    var mess_id: Int = 0,
) {
    /**
     * Declared in the body, so the data class equals, copy and toString ignore it.
     */
    val data: ActivationAPIResultData? = null
}
