/*
 * A serializable wrapper holding the StreamSpeedItem entries under the JSON key "items".
 */
package ru.talvomex.mmrs.cameraeasyar2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamSpeed(
    @SerialName("items")
    val items: MutableList<StreamSpeedItem>
)
