/*
 * Holds mutable effect settings for serialization; strings default to empty and flags to true,
 * except square.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class EffectConfid(
    var size: String = "",
    var height: String = "",
    var sound: Boolean = true,
    var crop: Boolean = true,
    var rotate: String = "",
    var loop: Boolean = true,
    var square: Boolean = false,
    var bg: String = ""

)
