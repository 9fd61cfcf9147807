/*
 * Serializable record keyed by id, holding company, person and date fields plus an optional nested
 * VisitkaModel.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
data class MetaModel(val id: String) {
    var cloud: Int = 0
    var name: String? = ""
    val dir: String = ""
    val companyKey: String = ""
    val companyId: Int = -1
    val firstName: String = ""
    val lastName: String = ""
    val patronymic: String = ""
    val city: String = ""
    val institution: String = ""
    val klass: String = ""
    val group: String = ""
    /**
     * Private setters keep category, disabled and version read-only from outside, though decoding
     * still sets them.
     */
    var category: Int = 0
        private set
    var disabled: Boolean = false
        private set
    val disabled_date: String = ""
    val enabled_date: String = ""
    val modified_date: String = ""
    val create_date: String = ""
    var version: Int = 0
        private set
    val comment: String = ""
    var data: VisitkaModel? = null
}
