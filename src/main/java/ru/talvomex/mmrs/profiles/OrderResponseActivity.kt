/*
 * Shows the result of an order. It parses profile and product from JSON extras, and decodes
 * "orderResponseData" and "orderUploadData" with JsonConfig.json. A RecyclerView gets three rows
 * of types 122 to 124 through PipViewHolderFactory. A BackPressViewHolder header and a
 * ProfileItemHolder bottom panel are bound with the same four values. If the profile cannot be
 * parsed, onCreate throws. Missing or malformed order data only leaves those fields null.
 */
package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.AppConstants
import base.BaseActivity
import app.profile.ui.ActivityNavigationObserver
import app.profile.ui.ProfileChangeObserver
import app.profile.ui.ProfileItemHolder
import app.profile.ui.BackPressViewHolder
import app.profiles.JsonConfig
import app.profiles.ProfileAdapterItem
import app.profiles.ProfileData
import ru.talvomex.mmrs.R
import unnamed.OrderDataResponse
import unnamed.OrderUploadData
import unnamed.ProductData
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.Menu
import ru.talvomex.mmrs.initUIFooter

class OrderResponseActivity : BaseActivity(){
    private var profile: ProfileData? = null
    /**
     * Null when the extra is absent or fails to decode. The catch resets it explicitly.
     */
    private var orderResponse: OrderDataResponse? = null
    /**
     * Null when the extra is absent or fails to decode. It is never assigned on failure, so it
     * keeps its initial null.
     */
    private var upload: OrderUploadData? = null

    private var product: ProductData? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.response_layout)

        ProfileData.fromJsonString(intent.extras?.getString("profileData"))?.let {
            profile = it
        }
        ProductData.fromJsonString(intent.extras?.getString("productData"))?.let {
            product = it
        }
        intent.extras?.getString("orderResponseData")?.let {

            try{
                // A decoding error is logged with the "CameraAR-json" tag instead of ending the
                // screen.
                JsonConfig.json.decodeFromString(OrderDataResponse.serializer(), it).also {
                    orderResponse = it
                }
            } catch (e: Exception){
                Log.e("CameraAR-json", "OrderDataResponse.fromJsonString error\n${e}")
                orderResponse = null
            }

        }

        intent.extras?.getString("orderUploadData")?.let {

            try{
                upload = JsonConfig.json.decodeFromString(OrderUploadData.serializer(), it)
            } catch (e: Exception){
                Log.e("CameraAR-json", "OrderUploadData.fromJsonString error\n${e}")
            }
        }

        // Checked only after all extras are parsed. The exception message includes the intent
        // extras so the bad input shows in the crash.
        if (profile == null) {
            val error = "configureStartState profileData is null"
            Log.e("CameraAR", "configureStartState profileData is null ")
            throw Exception("$error\nintent.extras: ${intent.extras}")
        }

        // The bottom tabs are hidden, leaving only the footer set by initUIFooter.
        findViewById<View>(R.id.bottom_tabs)?.apply {
            visibility = View.GONE
        }

        findViewById<RecyclerView>(R.id.product_items)?.apply {

            // Gathers profile, response and upload once; each row copies them from here.
            val bodyItem = ProfileAdapterItem(0).apply {
                profileData = profile
                orderDataResponse = orderResponse
                orderUploadData = upload

            }

            // Without a product the list stays empty, but the header and bottom panel below are
            // still bound, with a null product.
            product?.also {
                val recyclerItems = ProfileAdapterItemsPack(0)

                recyclerItems.items.addAll(listOf(

                    ProfileAdapterItem(122).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        orderUploadData = bodyItem.orderUploadData
                        orderDataResponse = bodyItem.orderDataResponse
                    },
                    ProfileAdapterItem(123).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        orderUploadData = bodyItem.orderUploadData
                        orderDataResponse = bodyItem.orderDataResponse
                    },


                    ProfileAdapterItem(124).apply {
                        productData = it
                        profileData = bodyItem.profileData
                        orderUploadData = bodyItem.orderUploadData
                        orderDataResponse = bodyItem.orderDataResponse
                    },
                ))

                // PipViewHolderFactory serves as the adapter for these three rows.
                adapter = PipViewHolderFactory(recyclerItems)
                layoutManager = LinearLayoutManager(context)
            }
        }

        // The header gets all four values, including any that are null.
        findViewById<ViewGroup>(R.id.profile_header)?.also { container ->
            BackPressViewHolder(container).bind(ProfileAdapterItem(0).apply {
                profileData = profile
                productData = product
                orderDataResponse = orderResponse
                orderUploadData = upload
            })
        }

        findViewById<ViewGroup>(R.id.bottom_panel)?.also { bottomPanel ->
            ProfileItemHolder(bottomPanel).also {

                // Pointed at the bottom panel before bind runs, so the holder's container is the
                // panel it was built from.
                it.container = bottomPanel

                it.bind(ProfileAdapterItem(0).apply {
                    profileData = profile
                    productData = product
                    orderDataResponse = orderResponse
                    orderUploadData = upload
                })
            }
        }

        initUIFooter(arrayOf(Menu.CONTACTS))
        // Observers are registered last, after every view has been bound.
        AppConstants.profileSignal.weakObserve(this, ProfileChangeObserver(0, this))


        // Index 1 is passed here, while OrderActivity passes 0 to its own
        // ActivityNavigationObserver.
        ActivityNavigationObserver(1, this).also { observer ->

            AppConstants.navigationSignal.weakObserve(this, observer)
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
