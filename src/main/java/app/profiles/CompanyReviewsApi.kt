/*
 * Reuses the company review request with the company-reviews category in the URL.
 */
package app.profiles

import androidx.fragment.app.FragmentActivity

class CompanyReviewsApi(fragment: FragmentActivity?) : CompanyReviewApi(fragment) {

    override fun getCategory() = "company-reviews"
}
