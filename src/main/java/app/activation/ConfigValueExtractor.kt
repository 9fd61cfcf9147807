package app.activation

import api.model.IndexModel
import ru.talvomex.mmrs.json

/**
 * Extracts the value of the `meta.configValue` property from a json [String].
 */
val ConfigValueExtractor: (String) -> Any? = {
    it.json<IndexModel>().meta.configValue
}
