/*
 * Binds the order row. It sets the click listener once, then starts an InputFieldsPoller in the
 * activity's lifecycle scope that keeps the order button enabled only while the entered fields
 * pass isValid. Each bind cancels the previous poller first, so one holder runs at most one loop.
 */
package app.profile.ui

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import app.profiles.ProductNewOrderApi
import app.profiles.ProfileAdapterItem
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.isEmail
import ru.talvomex.mmrs.isPhone
import unnamed.OrderUploadData

internal class OrderButtonViewHolder(v: ConstraintLayout) : BaseProfileHolder(v) {

    companion object {
        internal const val TYPE = 0
    }

    internal val container = v
    internal val info = OrderUploadData()

    internal var dataSource: ProductNewOrderApi? = null
    internal var loadJob: Job? = null

    override fun bind(data: ProfileAdapterItem?) {
        item = data

        if(!expanded){
            expanded = true
            container.findViewById<View>(R.id.add_product_order_button)?.setOnClickListener(ClickHandler(
                0, this))
        }

        // Without this, a rebound holder would keep an older loop writing to the same info and
        // button.
        loadJob?.cancel(null)
        loadJob = null

        val activity = (container.context as? FragmentActivity)
        // Outside a FragmentActivity no poller runs, and the button keeps its current enabled
        // state.
        if (activity != null) {
            container.findViewById<View>(R.id.add_product_order_button)?.let { button ->
                loadJob = activity.lifecycleScope.launch {
                    InputFieldsPoller(this@OrderButtonViewHolder, button).poll(this)
                }
            }
        }
    }

    internal fun isValid(data: OrderUploadData?): Boolean {
        val buffer = data ?: info

        val name = buffer.name ?: ""
        val phone = buffer.phone ?: ""
        val email = buffer.email ?: ""
        val city = buffer.city ?: ""

        // Valid means a non-blank name shorter than 100 chars, a phone passing isPhone, an email
        // passing isEmail and a city shorter than 100 chars, which may be empty. A 100-char name
        // fails; a 99-char one passes.
        return !(name.length >= 100
                || !phone.isPhone()
                || !email.isEmail()
                || name.isEmpty()
                || name.isBlank()
                || city.length >= 100
                )
    }
}
