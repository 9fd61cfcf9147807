/*
 * Handles clicks for several profile row holders, choosing the behavior by the action code given
 * at construction. Action 0 opens the profile screen, 2 opens the order screen for a product, 1
 * triggers the review holder's back callback, and every other code triggers the order holder's
 * back callback. In release builds, actions 0 and 2 and the fallback first report an analytics
 * event built from the bound item. Each code casts holder to one specific class, so a mismatched
 * code and holder throws ClassCastException on click.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import app.activation.BuildType
import app.profiles.JsonHolder
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileProductViewHolder
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.reportEvent
import unnamed.ProductData

internal class ItemClickListener(
    private val holder: BaseProfileHolder,
    private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                (holder as ProfileItemHolder).apply {
                    // The event is sent only when the item has productData, a profile email and a
                    // product name; any null skips reporting but not navigation.
                    if (QrActivator.buildType == BuildType.RELEASE) {
                        item?.let { meta ->
                            val pData = meta.productData
                            val pName = meta.profileData?.email
                            if (pData != null && pName != null) {
                                pData.name?.let { pPath ->
                                    Pair("info_profile", pName).let { pair1 ->
                                        Pair("info_product", pPath).let { pair2 ->
                                            container.context.getAppDeviceId().let { uuid ->
                                                "Order_more_end".reportEvent(mapOf(pair1, pair2, Pair("Device_ID", uuid))
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    container.context.let { cnt ->
                        Intent().apply {
                            // CLEAR_TOP with SINGLE_TOP brings an existing ProfileActivity in the
                            // task to the front instead of stacking a new one.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            setClass(cnt, ProfileActivity::class.java)
                            // The extra is null when the item or its profileData is missing;
                            // "from" marks the screen as opened from order completion.
                            putExtra("profileItem", item?.profileData?.toJsonString())
                            putExtra("from", "order_complete")
                        }.also { intent ->
                            try {
                                // If the activity cannot be started, a localized toast is shown
                                // instead of crashing.
                                cnt.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    cnt,
                                    getLocalizedString("ActivityNotFoundException"),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }

            // Action 1 only delegates to the review holder's back callback.
            1 -> {
                (holder as ReviewHolder).backCallback.handleOnBackPressed()
            }

            2 -> {
                (holder as ProfileProductViewHolder).apply {
                    val context = container.context
                    // Same reporting rule as action 0, under the event name order_product_profile.
                    if (QrActivator.buildType == BuildType.RELEASE) {
                        item?.let { meta ->
                            val pData = meta.productData
                            val pName = meta.profileData?.email
                            if (pData != null && pName != null) {
                                pData.name?.let { pPath ->
                                    Pair("info_profile", pName).let { pair1 ->
                                        Pair("info_product", pPath).let { pair2 ->
                                            context.getAppDeviceId().let { uuid ->
                                                "order_product_profile".reportEvent(mapOf(pair1, pair2, Pair("Device_ID", uuid))
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The intent's class is set with container.context but started from
                    // itemView.context.
                    val launchContext = itemView.context
                    Intent().apply {
                        setClass(context, OrderActivity::class.java)
                        putExtra(
                            "productData",
                            item?.productData?.let {
                                // Product data is serialized with the shared JsonHolder.json; the
                                // extra is null when there is no productData.
                                JsonHolder.json.encodeToString(ProductData.serializer(), it)
                            }
                        )
                        putExtra(
                            "profileData",
                            item?.profileData?.toJsonString()
                        )
                    }.also { intent ->
                        try {
                            launchContext.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(
                                launchContext,
                                getLocalizedString("ActivityNotFoundException"),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }

            else -> {
                (holder as OrderHolder).apply {
                    if (QrActivator.buildType == BuildType.RELEASE) {
                        // Only the profile email and device id are reported here, and only when
                        // the email is present.
                        item?.profileData?.email?.let { pName ->
                            Pair("info_profile", pName).let { pair1 ->
                                container.context.let { cnt ->
                                    cnt.getAppDeviceId().let { uuid ->
                                        "back_feedback".reportEvent(mapOf(pair1, Pair("Device_ID", uuid))
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The back callback runs whether or not the event was sent.
                    backCallback.handleOnBackPressed()
                }
            }
        }
    }
}
