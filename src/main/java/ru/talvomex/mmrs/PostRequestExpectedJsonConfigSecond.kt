/*
 * Json builder setup that ignores unknown keys and allows lenient parsing, so extra fields or
 * unquoted values do not cause errors.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

private object PostRequestExpectedJsonConfigSecond : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
