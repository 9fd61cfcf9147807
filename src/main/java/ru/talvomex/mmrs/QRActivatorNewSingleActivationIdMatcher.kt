/*
 * Predicate that matches an activation result item whose id equals the id given at construction.
 */
package ru.talvomex.mmrs

import activation.ActivationAPIResultDataItem

class QRActivatorNewSingleActivationIdMatcher(private val id: Int) : (ActivationAPIResultDataItem) -> Boolean {
    override operator fun invoke(item: ActivationAPIResultDataItem): Boolean {
        return item.id == id
    }
}
