/*
 * Shares one Json parser built with JsonConfigurer's lenient settings.
 */
package app.profiles

import kotlinx.serialization.json.Json

object JsonConfig {
    val json = Json(builderAction = JsonConfigurer)
}
