/*
 * Serializable index root in which only meta lacks a default, so input must supply it.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexModel(
    var meta: MetaModel
) {
    /**
     * Data-class equality, hashing and copy cover only meta and ignore these body fields.
     */
    var hash: String = ""
    var company: CompanyModel? = null
    var arMap: Array<ARMapItemModel>? = null
    var mediaTable: Array<MediaTableItem>? = null
}
