/*
 * Shows a product's media in a ViewPager2 and reports page changes. On its first bind the holder
 * subscribes, through weakObserve on the hosting ComponentActivity, to
 * "PHOTO_INDEX_WANTS_CHANGING" with a ProfileChangeObserver. Each later bind of a new item
 * rebuilds the pager adapter and replaces the page-change callback. That callback posts the
 * selected index under "PHOTO_INDEX_CHANGED" and, in release builds, reports a swipe event.
 * container must be set before bind.
 */
package ru.talvomex.mmrs.profiles

import app.profile.ui.BaseProfileHolder
import app.profiles.ProfileAdapterItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.viewpager2.widget.ViewPager2
import app.profile.ui.ProfileChangeObserver
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.weakObserve
import app.activation.BuildType
import app.profile.ui.ViewActionRunnable

class ProductPhotoCarouselViewHolder(
    container: View

) : BaseProfileHolder(container) {

    companion object {

        const val DEFAULT_INDEX = 0
    }

    lateinit var container: ViewGroup

    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    override fun bind(
        profile: ProfileAdapterItem?
    ) {
        // Rebinding the same item leaves the pager, its adapter and its callback untouched.
        if (item == profile) return

        item = profile

        // The expanded flag limits the subscription to the first bind of this holder.
        if (!expanded) {
            expanded = true

            // If the context is not a ComponentActivity, no subscription is made.
            val activity = container.context as? ComponentActivity
            if (activity != null)
                
                    "PHOTO_INDEX_WANTS_CHANGING".weakObserve(activity,
                    ProfileChangeObserver(
                        1,
                        this
                    )
                )
        }

        val viewPager = container.findViewById<ViewPager2?>(R.id.product_photo_pager)

        if (viewPager != null) {
            var hasNoProductOrPhotos = true

            val productData = profile?.productData
            if (productData != null) {
                val media = productData.media

                // media without a kind or with kind 0, and media with a positive kind
                val mainPhotosCount = media
                    ?.filter { it.type == null || it.type == 0 }
                    ?.size ?: 0
                // For kinds [null, 0, 2] the main count is 2 and the extra count is 1. A negative
                // kind is counted in neither, so media whose kinds are all -1 hides the pager.
                val extraPhotosCount = media
                    ?.filter {
                        val kind = it.type
                        kind != null && kind >= 1
                    }
                    ?.size ?: 0

                if (mainPhotosCount + extraPhotosCount != 0)
                    hasNoProductOrPhotos = false
            }

            // A missing product, null media or empty media all give GONE.
            viewPager.visibility = if (hasNoProductOrPhotos) View.GONE else View.VISIBLE

            if (!hasNoProductOrPhotos) {
                // The adapter gets the whole media list, including items counted in neither group.
                val allPhotos = profile?.productData?.media?.toPhotoAdapterItems() ?: emptyList()

                val adapter = ProductCarouselAdapter(
                    items = allPhotos,
                    layoutRes = R.layout.h_product_top_carousel_item
                )

                viewPager.adapter = adapter
                // The runnable is posted so that it runs after the new adapter has been laid out.
                viewPager.post(
                    ViewActionRunnable(
                        viewPager,
                        0
                    )
                )
            }

            // Removing the previous callback keeps callbacks from piling up, one per rebind. A
            // callback is still registered when the pager is hidden.
            pageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
            val callback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    "PHOTO_INDEX_CHANGED".postValue(
                        mapOf(
                             "i" to position
                        )
                    )

                    if (QrActivator.buildType == BuildType.RELEASE) {
                        // item is read when the page changes, not when bind runs, so the event
                        // describes the most recently bound product.
                        val product = item
                        val productData = product?.productData
                        val profile = product?.profileData?.email
                        // The event needs the item, its product data and the profile email; it
                        // also needs a product name. If any of these is null, nothing is reported.
                        if (item != null && productData != null && profile != null) {
                            val eventName = "swipe_carousel_photo_product"

                            val info0 = productData.name
                            if (info0 != null) {
                                val dict = mapOf(
                                    "info_profile" to profile,
                                    "info_product" to info0,
                                    "Device_ID" to container.context.getAppDeviceId()
                                )

                                eventName.reportEvent(dict)
                            }
                        }
                    }

                }
            }
            pageChangeCallback = callback
            viewPager.registerOnPageChangeCallback(callback)
        }
    }

}
