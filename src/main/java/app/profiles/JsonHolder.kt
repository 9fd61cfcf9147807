/*
 * Shared lenient Json decoder that skips unknown keys and coerces invalid values.
 */
package app.profiles

import kotlinx.serialization.json.Json

object JsonHolder {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Разрешаем неявное приведение значений:
        coerceInputValues = true
    }
}
