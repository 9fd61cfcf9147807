/*
 * Configures a kotlinx Json builder so that input keys with no matching property are skipped
 * instead of making decoding fail.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

object PrepareActivationJsonConfig : (JsonBuilder)  -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
