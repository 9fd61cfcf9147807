/*
 * A serializable page of profile adapter items. It holds the page number, a time value, the
 * section branch (HEADER by default), the total page count and a mutable item list that callers
 * fill.
 */
package ru.talvomex.mmrs.profiles

import app.profiles.ProfileAdapterItem
import kotlinx.serialization.Serializable

@Serializable
data class ProfileAdapterItemsPack(
    val page: Int?
) {
    var time:Double = 0.0
    var branch:ProfileAdapter.SectionType = ProfileAdapter.SectionType.HEADER
    val items: MutableList<ProfileAdapterItem> = mutableListOf()
    var pagesTotal:Int = 0

    // Equality covers every field, while hashCode and toString only use page
    override fun equals(other: Any?): Boolean {
        val pack = other as? ProfileAdapterItemsPack ?: return false
        return page == pack.page && time == pack.time && branch == pack.branch &&
            pagesTotal == pack.pagesTotal && items == pack.items
    }
}
