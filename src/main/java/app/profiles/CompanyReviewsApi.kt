package app.profiles

import androidx.fragment.app.v_2

class CompanyReviewsApi(fragment: v_2?) : CompanyReviewApi(fragment) {

    /**
     * Same request flow as the parent, only against the company-reviews category.
     */
    override fun getCategory() = "company-reviews"
}
