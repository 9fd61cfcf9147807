/*
 * Dispatches tap handling for the product and order screens by action code, casting holder to the
 * type that action needs. The order path checks the holder's form and builds an OrderUploadData.
 * It then reuses or creates the holder's ProductNewOrderApi, observes its result on the activity
 * and sends the request. A reply with internalStatus 1 opens OrderResponseActivity with the
 * profile, product, reply and upload data as JSON extras, and status 3 shows the reply's error in
 * a dialog.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.profiles.JsonConfig
import app.profiles.JsonHolder
import app.profiles.ProductNewOrderApi
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.profiles.OrderResponseActivity
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter
import unnamed.OrderDataResponse
import unnamed.OrderUploadData
import unnamed.ProductData
import java.net.URLEncoder

/**
 * action 0: the order button, posts product-new-order and opens OrderResponseActivity with the reply.
 * action 1: a carousel item, calls the adapter's onItemClick with the item position (the view tag).
 * action 2: MarketplaceHolder's NONE button (the order button on the product screen), opens the order form.
 * action 3: the add-review tile, as ClickHandler2's feedback button.
 * other actions: the marketplace buttons, as ClickHandler2's recommendation link.
 */
class ClickHandler(private val action: Int, private val holder: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> submitOrder(holder as OrderButtonViewHolder)
            1 -> {
                val adapter = holder as ProductCarouselAdapter
                // A view without an Int tag reports position 0, the first item.
                adapter.onItemClick?.invoke(v?.tag as? Int ?: 0)
            }
            2 -> {
                val h = holder as MarketplaceHolder
                val context = h.container.context
                val intent = Intent(context, OrderActivity::class.java)
                // When the item or its product or profile is missing, the let or safe call yields
                // null and the extra is put as a null string.
                intent.putExtra("productData", h.item?.productData?.let { JsonHolder.json.encodeToString(ProductData.serializer(), it) })
                intent.putExtra("profileData", h.item?.profileData?.toJsonString())
                // A failure to start the order screen is caught and shown as a localized toast.
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                }
            }
            3 -> ClickHandler2(ClickHandler2.FEEDBACK_BUTTON, holder).onClick(v)
            else -> ClickHandler2(ClickHandler2.RECOMMENDATION_LINK_BUTTON, holder).onClick(v)
        }
    }

    private fun submitOrder(h: OrderButtonViewHolder) {
        // A context that is not a FragmentActivity ends the tap here, since observing the result
        // needs the activity as lifecycle owner.
        val activity = h.container.context as? FragmentActivity ?: return
        val item = h.item
        val product = item?.productData ?: return
        // An invalid form stops the tap before any observer is attached or request sent.
        if (!h.isValid(null)) return
        val upload = OrderUploadData(h.info.name).apply {
            phone = h.info.phone
            email = h.info.email
            city = h.info.city
            notificationId = product.notification?.id
        }
        // The api is cached on the holder, so repeated taps reuse one ProductNewOrderApi and its
        // result LiveData.
        val api = h.dataSource ?: ProductNewOrderApi(activity).also { h.dataSource = it }
        // Dropping earlier observers keeps one per activity; without it each tap would add
        // another, and a single reply would open OrderResponseActivity once per earlier tap.
        api.result.removeObservers(activity)
        // The observer captures this tap's upload and product, so the response screen shows the
        // data that was sent with this request.
        api.result.observe(activity) { response: OrderDataResponse ->
            when (response.internalStatus) {
                1 -> {
                    val intent = Intent(activity, OrderResponseActivity::class.java)
                    intent.putExtra("profileData", item.profileData?.toJsonString())
                    intent.putExtra("productData", JsonHolder.json.encodeToString(ProductData.serializer(), product))
                    intent.putExtra("orderResponseData", JsonConfig.json.encodeToString(OrderDataResponse.serializer(), response))
                    intent.putExtra("orderUploadData", JsonConfig.json.encodeToString(OrderUploadData.serializer(), upload))
                    activity.startActivity(intent)
                }
                3 -> DialogManager.showDialog(DialogManager(activity), 0, getLocalizedString("error"), response.error)
                else -> Unit
            }
        }
        val data = JsonConfig.json.encodeToString(OrderUploadData.serializer(), upload)
        // The observer is attached before this call, so a quick reply is not missed; the order
        // JSON is URL-encoded as UTF-8 and sent as data=..., with the product id as the id pair.
        api.run(listOf("id" to product.productId.toString()), "data=" + URLEncoder.encode(data, "UTF-8"))
    }
}
