/*
 * Serializable record of type, id, country, sunrise and sunset, all mutable.
 */
package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherSys(
    var type: Int,
    var id: Int,
    var country: String,
    var sunrise: Int,
    var sunset: Int,
)
