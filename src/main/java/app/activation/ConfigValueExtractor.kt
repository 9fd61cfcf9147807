package app.activation

import api.model.IndexModel
import ru.talvomex.mmrs.json

/**
 * Extracts the value of the `meta.configValue` property from a json [String].
 */
val ConfigValueExtractor: (String) -> Any? = {
    json.decodeFromString(IndexModel.serializer(), it).meta.configValue
}
