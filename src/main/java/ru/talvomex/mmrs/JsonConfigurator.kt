/*
 * Sets up a Json builder to skip unknown keys, accept lenient syntax and coerce unfit values to
 * defaults.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

internal object JsonConfigurator : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
        builder.coerceInputValues = true
    }
}
