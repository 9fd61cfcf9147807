package ru.talvomex.mmrs.configapi

import kotlinx.serialization.Serializable

/**
 * Serializable effect data, in which every field may be null.
 */
@Serializable
data class ConfigAPIEffect(
    var file: String?,
    var size: Int?,
    var bg: String?
)
