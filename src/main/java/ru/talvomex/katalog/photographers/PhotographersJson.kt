/*
 * Shared kotlinx Json instance that accepts unknown keys and lenient input.
 */
package ru.talvomex.katalog.photographers

import kotlinx.serialization.json.Json

object PhotographersJson {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
