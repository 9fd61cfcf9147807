/*
 * Observer whose reaction depends on kind, with target cast to the matching screen or holder on
 * each change. Kinds 0 and 3+ launch a camera or gallery activity by class name and ignore the
 * value. Kind 1 moves a product photo pager to the index found in a map. Kind 2 turns a product or
 * feedback response into a page of adapter items and passes it to ProfileActivity.updateAdapter.
 * The cast to target's class throws when kind and target do not match.
 */
package app.profile.ui

import android.content.Intent
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.profiles.OrderResponseActivity
import ru.talvomex.mmrs.profiles.ProductPhotoCarouselViewHolder
import ru.talvomex.mmrs.profiles.ProfileAdapter
import ru.talvomex.mmrs.profiles.ProfileAdapterItemsPack
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfilesActivity
import unnamed.FeedbackDataResponse
import unnamed.ProductDataResponse

internal class ProfileChangeObserver(
    private val kind: Int,
    private val target: Any
) : Observer<Any?> {

    override fun onChanged(t: Any?) {
        when (kind) {
            0 -> {
                val activity = target as OrderResponseActivity
                activity.startActivity(Intent().apply {
                    // The activity is named by a string, so the class is resolved only when the
                    // intent is started.
                    setClassName(activity, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                })
            }

            1 -> {
                val holder = target as ProductPhotoCarouselViewHolder
                if (t is Map<*, *>)
                    // Only a map whose "i" entry is an Int moves the pager, with smooth scrolling;
                    // any other value is ignored.
                    t["i"].let {
                        if (it is Int)
                            holder.container.findViewById<ViewPager2>(ru.talvomex.mmrs.R.id.product_photo_pager)?.setCurrentItem(
                                it,
                                true
                            )
                    }
            }

            2 -> {
                val activity = target as ProfileActivity
                // Both safe casts are tried, so a value that is neither type produces no update.
                val productResponse = t as? ProductDataResponse
                val feedbackResponse = t as? FeedbackDataResponse

                // This item is never added to a pack; it only holds the activity's profileData for
                // copying into each new item.
                val pdata = ProfileAdapterItem(0).apply {
                    profileData = activity.profileData
                }

                // A null page becomes page 0 of the pack.
                productResponse?.let { mData ->
                    val pack = ProfileAdapterItemsPack(
                        mData.page
                            ?: 0
                    )
                    pack.items.let {
                        it.clear()
                        // The single product, if present, goes first, followed by the list, all as
                        // type 106 items.
                        mData.product?.let { pData ->
                            it.add(
                                ProfileAdapterItem(106).apply {
                                    productData = pData
                                    profileData = pdata.profileData
                                }
                            )
                        }
                        mData.products?.map { pd ->
                            ProfileAdapterItem(106).apply {
                                productData = pd
                                profileData = pdata.profileData
                            }
                        }?.let { prods -> it.addAll(prods) }

                        // A pageTotal of 0 appends one type 109 item at the end; a null pageTotal
                        // does not.
                        if (mData.pageTotal == 0) {
                            it.add(
                                ProfileAdapterItem(109)
                            )
                        }
                    }

                    pack.branch = ProfileAdapter.SectionType.PRODUCTS
                    // A null pageTotal keeps the pack's own default.
                    pack.pagesTotal = mData.pageTotal ?: pack.pagesTotal
                    activity.updateAdapter(pack)

                }

                // The feedback pack is built like the product pack, but with type 108 items and
                // branchRaw 1.
                feedbackResponse?.let { feedback ->
                    val pack = ProfileAdapterItemsPack(
                        feedback.page
                            ?: 0
                    )
                    pack.items.let {
                        it.clear()

                        feedback.review?.let { pd ->
                            it.add(
                                ProfileAdapterItem(108).apply {
                                    feedbackData = pd
                                    branchRaw = 1
                                    profileData = pdata.profileData
                                }
                            )
                        }

                        feedback.reviews?.map { pd ->
                            ProfileAdapterItem(108).apply {
                                feedbackData = pd
                                branchRaw = 1
                                profileData = pdata.profileData
                            }
                        }?.let { prods -> it.addAll(prods) }


                        // A null page never matches 0, so no header is added even though the pack
                        // itself uses page 0.
                        if (feedback.page == 0) {
                            // On page 0 a type 1085 item is inserted at the front, carrying the
                            // single review or else the first listed one: reviews [a, b] give
                            // [1085(a), 108(a), 108(b)].
                            it.add(0,
                                ProfileAdapterItem(1085).apply {
                                    feedbackData = feedback.review
                                        ?: feedback.reviews?.firstOrNull()
                                    branchRaw = 1
                                    profileData = pdata.profileData
                                }
                            )
                        }
                    }

                    pack.branch = ProfileAdapter.SectionType.FEEDBACK
                    pack.pagesTotal = feedback.pageTotal ?: pack.pagesTotal
                    activity.updateAdapter(pack)

                }
            }

            else -> {
                // Any kind above 2 launches the gallery activity with the same flags used for the
                // camera.
                val activity = target as ProfilesActivity
                activity.startActivity(Intent().apply {
                    setClassName(activity, "ru.talvomex.mmrs.gallery.GalleryActivity")
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                })
            }
        }
    }
}
