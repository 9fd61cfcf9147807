/*
 * Serializable lon/lat pair of doubles; as a plain class, it compares by identity, not value.
 */
package ru.talvomex.mmrs.cameraeasyar2.weather.api

import kotlinx.serialization.Serializable

@Serializable
class WeatherCoord(var lon: Double, var lat: Double)
