package ru.talvomex.mmrs.cameraeasyar2

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.camera.DeferredAction
import app.listeners.ActionClickListener
import app.listeners.ProfileClickListener
import ru.talvomex.mmrs.R

/**
 * Push message for an order whose photos are only partly (or not yet) bought: shows the seller's
 * contacts found in the activation. Tapping it opens the details, the close button dismisses it.
 */
class PartialPushMessageViewHolder(val itemView: View) : LifecycleEventObserver {

    /** Where the order was seen: a scanned QR code or a tracked marker. */
    enum class ActivationMarkers { QR, MARKER }

    /** Which contacts are offered; the lower-case name is the analytics event suffix. */
    enum class ActivationSource { EVERYTHING, PARTIALY, MARKER }

    /** Order status as getOrderStatus spells it. */
    enum class ActivationType(private val status: String) {
        NON_PARTIAL("normal"),
        PARTIAL("partial"),
        EMPTY("empty"),
        MIXED("mixed");

        override fun toString(): String = status
    }

    class PushState(
        val state: ActivationMarkers,
        val source: ActivationSource,
        val type: ActivationType,
        val orderId: Int,
        val companyId: Int?,
        val name: String,
        val phone: String,
        val email: String
    ) {
        val eventSuffix: String
            get() = source.name.lowercase()
        val orderType: ActivationType
            get() = type
        val profileInfo: String
            get() = email
    }

    val view: View
        get() = itemView

    var pushState: PushState? = null
    var isShowing = false
    /** Set once the user closed the message; it then stays hidden. */
    var suppressed = false

    init {
        itemView.setOnClickListener(ActionClickListener(3, this))
        itemView.findViewById<View?>(R.id.partial_push_close)?.setOnClickListener(ProfileClickListener(4, this))
    }

    fun applyState(state: PushState) {
        pushState = state
        if (suppressed) return
        itemView.findViewById<TextView?>(R.id.partial_push_title)?.text = state.name
        itemView.findViewById<TextView?>(R.id.partial_push_phone)?.text = state.phone
        itemView.findViewById<TextView?>(R.id.partial_push_email)?.text = state.email
        isShowing = true
        itemView.clearAnimation()
        itemView.visibility = View.VISIBLE
        itemView.alpha = 0f
        itemView.animate().setDuration(200L).alpha(1f)
    }

    fun hide() {
        if (!isShowing) return
        itemView.clearAnimation()
        itemView.animate().setDuration(200L).alpha(0f).withEndAction(DeferredAction(itemView, 0, this))
    }

    /** Shows or folds the contact rows of the message. */
    fun showDetails(expanded: Boolean) {
        listOf(R.id.partial_push_phone, R.id.partial_push_email).forEach {
            itemView.findViewById<View?>(it)?.visibility = if (expanded) View.VISIBLE else View.GONE
        }
    }

    fun dismiss() {
        suppressed = true
        hide()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) hide()
    }
}
