/*
 * Configures Json to ignore unknown keys and parse leniently; JSON_CONFIG is the shared instance.
 */
package photographers.api

import kotlinx.serialization.json.JsonBuilder

class JsonConfigAction : (JsonBuilder) -> Unit {
    companion object {
        val JSON_CONFIG = JsonConfigAction()
    }
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
