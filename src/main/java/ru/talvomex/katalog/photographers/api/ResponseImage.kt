/*
 * Serializable image record: a required hash plus optional mutable metadata, and URL and hash
 * fields for the original and four size variants, labelled large to smallest.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseImage(
    var hash: String?,
) {
    /**
     * Body properties have defaults, so kotlinx.serialization treats them as optional when
     * decoding; hash has no default and must appear in the input, even as null.
     */
    var id: Int? = null
    var is_main: Boolean = false
    var name: String? = ""
    var size_bytes: Int? = null
    var size: ResponseSize? = null

    var image_url: String? = ""         // Исходная
    var image_1024_url: String? = ""    // Большая
    var image_512_url: String? = ""     // Средняя
    var image_256_url: String? = ""     // Малая
    var image_128_url: String? = ""     // Маленькая

    var hash1024: String? = ""         // Большая
    var hash512: String? = ""     // Средняя
    var hash256: String? = ""     // Малая
    var hash128: String? = ""     // Маленькая
}
