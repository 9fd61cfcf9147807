/*
 * Json builder setup that ignores unknown keys and enables lenient mode, so extra fields or
 * unquoted values do not fail decoding.
 */
package ru.talvomex.mmrs

import kotlinx.serialization.json.JsonBuilder

private object RequestExpectedEncryptedJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }
}
