/*
 * Holds serializable company data, where equality, hashing and text form depend only on id and
 * userFrendlyName.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyModel(
    var id: Int = -1,
    var userFrendlyName: String = ""
){
    // Body properties are serialized but left out of equals, hashCode, toString and copy
    var legalEntity: String = ""
    var site: String = ""
    var phone: String = ""
    var email: String = ""
    var adres: String = ""
    var logo: Int = -1

    override fun equals(other: Any?) =
        if (other === this)
            true
        else
            other is CompanyModel && other.id == id && other.userFrendlyName == userFrendlyName

    override fun hashCode(): Int {
        // Folds id and then userFrendlyName with multiplier 31, using the same two fields as
        // equals so that equal models hash alike.
        var result = id.hashCode()
        result = 31 * result + userFrendlyName.hashCode()
        return result
    }

    override fun toString() = "CompanyModel(id=$id, userFrendlyName=$userFrendlyName)"

}
