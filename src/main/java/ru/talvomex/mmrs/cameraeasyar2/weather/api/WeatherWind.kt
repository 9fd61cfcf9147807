package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

/**
 * The speed is fractional (for example 4.6); the direction is whole degrees.
 */
@Serializable
data class WeatherWind(
    var speed: Double,
    var deg: Int
)
