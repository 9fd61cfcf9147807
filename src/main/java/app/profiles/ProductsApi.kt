package app.profiles

import androidx.fragment.app.v_2

class ProductsApi(
    fragment: v_2?
) : ProductApi(fragment) {

    /**
     * Same request flow as ProductApi, only against the products category.
     */
    override fun getCategory() = "products"
}
