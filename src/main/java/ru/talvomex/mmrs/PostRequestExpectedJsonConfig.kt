/*
 * Json builder setup that ignores unknown keys and turns on lenient parsing, so extra fields or
 * unquoted values are tolerated.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

private object PostRequestExpectedJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
