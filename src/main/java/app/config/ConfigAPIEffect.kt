/*
 * Serializable effect entry whose file, size and background fields may each be null.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.configapi.ConfigAPIEffect")
data class ConfigAPIEffect(
    val file: String?,
    val size: Int?,
    val bg: String?
)
