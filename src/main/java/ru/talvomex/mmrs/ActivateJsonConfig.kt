/*
 * Configures a kotlinx.serialization Json builder so that decoding skips unknown keys.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

object ActivateJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
