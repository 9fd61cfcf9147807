/*
 * Serializable model pairing a marker index with an array of integer media content values.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
class ARMapItemModel(
    val marker_i: Int,
    var mediaContent: Array<Int>
)
