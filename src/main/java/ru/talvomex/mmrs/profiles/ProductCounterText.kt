package ru.talvomex.mmrs.profiles

import unnamed.ProductData

/**
 * The counter line of a product card: the discount's comment while the discount is active, else
 * null (the card then shows an empty counter).
 */
val ProductData.counterText: String?
    get() = if (isDiscountActive()) discount?.comment else null
