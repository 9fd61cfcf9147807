/*
 * Predicate that matches an activation result item by comparing its id with the id given at
 * construction; the item list and result data are held alongside.
 */
package ru.talvomex.mmrs

import activation.ActivationAPIResultData
import activation.ActivationAPIResultDataItem

class QRActivatorNewSingleActivationItemMatcher(private val items: MutableList<ActivationAPIResultDataItem>,
                                                private val id: Int,
                                                private val resData: ActivationAPIResultData) : (ActivationAPIResultDataItem) -> Boolean {
    override operator fun invoke(item: ActivationAPIResultDataItem): Boolean {
        return item.id == id
    }
}
