/*
 * Holds the reply's item list; items has no default, so decoding requires that key.
 */
package ru.talvomex.mmrs.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIResultData(
    val items: List<ActivationAPIResultDataItem>
)
