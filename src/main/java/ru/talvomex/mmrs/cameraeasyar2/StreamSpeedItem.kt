/*
 * A serializable record whose idi, type, time and descr are required. isStream is declared in the
 * body with a null default, so it may be absent.
 */
package ru.talvomex.mmrs.cameraeasyar2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamSpeedItem(
    @SerialName("idi")
    val idi: Int,
    @SerialName("type")
    val type: Int,
    @SerialName("time")
    val time: Long,
    @SerialName("descr")
    val descr: String
) {
    @SerialName("isStream")
    var isStream: Boolean? = null
}
