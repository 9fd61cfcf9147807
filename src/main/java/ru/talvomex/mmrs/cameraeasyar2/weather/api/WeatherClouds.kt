/*
 * Holds one integer, all; kotlinx.serialization reads and writes it under that same key.
 */
package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
data class WeatherClouds(var all: Int)
