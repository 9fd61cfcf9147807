/*
 * Builds an order form from the JSON extras "profileData" and "productData". A BackPressViewHolder
 * header gets both parsed objects. A RecyclerView gets four input rows (name, phone, email,
 * optional city) and two more rows of types 119 and 120, shown through OrderItemsAdapter. The
 * screen hides the bottom tabs and shows a footer with only the contacts menu. It also subscribes
 * profile, navigation and "NEED_RESET_INPUTS" observers through weakObserve, each bound to this
 * activity. setupInputFields reads both fields, so it must run after they are parsed.
 */
package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.AppConstants
import base.BaseActivity
import app.profile.ui.ActionObserver
import app.profile.ui.ActivityNavigationObserver
import app.profile.ui.BackPressViewHolder
import app.profile.ui.NavigationObserver
import app.profiles.ProfileAdapterItem
import app.profiles.ProfileData
import app.profiles.ProfileOrderInputFieldData
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import unnamed.ProductData
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.Menu
import ru.talvomex.mmrs.initUIFooter

class OrderActivity : BaseActivity(){

    /**
     * Assigned only when fromJsonString returns a non-null result; otherwise it stays null for the
     * whole screen.
     */
    private var profile: ProfileData? = null
    /**
     * Same rule as profile. Every form row copies this, and the list is built only when it is
     * non-null.
     */
    private var product: ProductData? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.order_layout)

        ProfileData.fromJsonString(intent.extras?.getString("profileData"))?.let {
            profile = it
        }

        ProductData.fromJsonString(intent.extras?.getString("productData"))?.let {
            product = it
            // Called on the product as soon as it is parsed, before any view reads it.
            it.loadRecentNotification()
         }


        // Has to follow the parsing above, because every row copies profile and product at
        // construction time.
        setupInputFields()

        findViewById<ViewGroup>(R.id.profile_header)?.also {
            // The header uses item type 0 and receives both objects, even when either is null.
            BackPressViewHolder(it).bind(ProfileAdapterItem(0).apply {
                profileData = profile
                productData = product
            })
        }

        initUIFooter(arrayOf(Menu.CONTACTS))

        // Both observers get index 0 and this activity; weakObserve ties them to this activity.
        AppConstants.profileSignal.weakObserve(this, ActivityNavigationObserver(0, this))
        AppConstants.navigationSignal.weakObserve(this, NavigationObserver(this, 0))

        "NEED_RESET_INPUTS".weakObserve(this, ActionObserver(0, this@OrderActivity))
    }

    /**
     * Public so it can be called again, but each call builds a fresh adapter from the current
     * profile and product.
     */
    fun setupInputFields(){

        // The bottom tabs are hidden, leaving the footer set by initUIFooter as the only menu.
        findViewById<View>(R.id.bottom_tabs)?.apply {
            visibility = View.GONE
        }

        findViewById<RecyclerView>(R.id.product_items)?.apply {

            // Serves only as a carrier for profile; each row copies profileData from it.
            val bodyItem = ProfileAdapterItem(0).apply {
                profileData = profile
            }

            // If product is null, the RecyclerView gets no adapter or layout manager and shows
            // nothing.
            product?.also {
                val recyclerItems = ProfileAdapterItemsPack(0)

                // Поля ввода имени, телефона, почты и города, затем вкладки и кнопка
                recyclerItems.items.addAll(listOf(
                    ProfileAdapterItem(118).apply {
                        // The four type-118 rows differ only in inputFieldData. Its placeholder
                        // comes from a localized key, and its type string drives
                        // OrderItemInputFieldViewHolder: "phone" adds formatting and checking,
                        // "email" sets an email keyboard, and anything else gets plain text.
                        productData = it
                        profileData = bodyItem.profileData
                        inputFieldData = ProfileOrderInputFieldData(getLocalizedString("name_placeholder")).apply {
                            type = "name"
                        }
                    },
                    ProfileAdapterItem(118).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        inputFieldData = ProfileOrderInputFieldData(getLocalizedString("phone_placeholder")).apply {
                            type = "phone"
                        }
                    },
                    ProfileAdapterItem(118).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        inputFieldData = ProfileOrderInputFieldData(getLocalizedString("email_placeholder")).apply {
                            type = "email"
                        }
                    },
                    ProfileAdapterItem(118).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        inputFieldData = ProfileOrderInputFieldData(getLocalizedString("city_placeholder")).apply {
                            // Only the city row is optional, so only its separator is hidden by
                            // the input holder.
                            isOptional = true
                            type = "city"
                        }
                    },
                    ProfileAdapterItem(119).apply {
                        productData = it
                        profileData = bodyItem.profileData
                    },
                    ProfileAdapterItem(120).apply {
                        productData = it
                        profileData = bodyItem.profileData
                    }
                ))

                // The adapter and layout manager are set together, so the list stays empty until
                // both are in place.
                adapter = OrderItemsAdapter(recyclerItems)
                layoutManager = LinearLayoutManager(context)
            }


        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
 }
