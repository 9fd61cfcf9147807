/*
 * Serializable record of an integer id and three strings; no field has a default, so decoding
 * fails if any is missing.
 */
package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherItem(var id: Int, var main: String, var description: String, var icon: String)
