/*
 * Runs the product request unchanged, but with the products category in the URL.
 */
package app.profiles

import androidx.fragment.app.FragmentActivity

class ProductsApi(
    fragment: FragmentActivity?
) : ProductApi(fragment) {

    override fun getCategory() = "products"
}
