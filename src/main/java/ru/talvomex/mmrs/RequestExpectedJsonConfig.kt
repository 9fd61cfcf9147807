/*
 * Json builder setup that skips unknown keys and parses leniently, so extra fields or unquoted
 * values do not fail decoding.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

private object RequestExpectedJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
