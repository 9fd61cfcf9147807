package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * Both fields are Int, so a fractional JSON number here fails to decode.
 */
@Serializable
data class WeatherWind(
    var speed: Int,
    var deg: Int
)
