package ru.talvomex.mmrs.profiles

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.profile.ui.BaseProfileHolder
import app.profiles.CompanyReviewsApi
import app.profiles.ProductsApi
import app.profiles.ProfileAdapterItem

/**
 * The load-more row (view type 107): when bound it requests the next page of the row's section,
 * products (tab 0) or reviews (tab 1), of the row's company. ResultStateHandler and
 * ErrorStateHandler post the reply to PROFILE_DATA_RECEIVED, which ProfileActivity adds to its list.
 */
class ProfileScreen(view: View) : BaseProfileHolder(view) {

    enum class State { LOADING, ERROR, SUCCESS }

    lateinit var container: ViewGroup

    /** The row whose page is being requested; null when no request is running. */
    var currentItem: ProfileAdapterItem? = null

    var state = State.SUCCESS
        private set

    /** The last row a page was requested for, so rebinding the same row sends no second request. */
    private var lastRequested: ProfileAdapterItem? = null

    private var productsApi: ProductsApi? = null
    private var reviewsApi: CompanyReviewsApi? = null

    fun setState(state: State) {
        this.state = state
    }

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        if (item == null || item === lastRequested || state == State.LOADING) return
        val activity = container.context as? FragmentActivity ?: return
        val companyId = item.profileData?.companyId ?: return
        lastRequested = item
        currentItem = item
        val params = listOf("id" to companyId.toString())
        val filter = "page=${item.page ?: 0}"
        if (item.branchRaw == ProfileAdapter.SectionType.FEEDBACK.code) {
            val api = reviewsApi ?: CompanyReviewsApi(activity).also { api ->
                reviewsApi = api
                val handler = ErrorStateHandler(this, api)
                api.result.observe(activity) { handler(it) }
            }
            api.run(params, filter)
        } else {
            val api = productsApi ?: ProductsApi(activity).also { api ->
                productsApi = api
                val handler = ResultStateHandler(this, api)
                api.result.observe(activity) { handler(it) }
            }
            api.run(params, filter)
        }
    }
}
