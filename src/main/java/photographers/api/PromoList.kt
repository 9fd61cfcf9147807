/*
 * Collects one TextStyle per promo page, holding null for a page that failed.
 */
package photographers.api

import java.util.ArrayList

class PromoList {
    val items = ArrayList<TextStyle>()
}
