/*
 * Reacts to a signal in one of two ways, picked by type. For type 0 it reads the saved order for a
 * meta id, decrypts and parses its activation contacts, and shows a QR push state on the view
 * holder. Any other type clears the renderer's current target and data. Each failed lookup or
 * parse returns early and leaves the view unchanged.
 */
package app.camera

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import api.model.IndexModel
import activation.ActivationContactsData
import app.activation.AppConstants
import app.activation.ValueHolder
import app.marker.ContentRenderer
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.readDataFromIDDirectory
import ru.talvomex.mmrs.getOrderStatus
import ru.talvomex.mmrs.decryptAES256
import ru.talvomex.mmrs.setValue
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder

/**
 * target must have the class that type expects: PartialPushMessageViewHolder for 0 and
 * ContentRenderer otherwise, or the unchecked cast throws.
 */
class PartialPushObserver(
    val type: Int,
    val target: Any
):Observer<Any> {

    override fun onChanged(data: Any) {
        when(type){
            0 -> {
                (target as PartialPushMessageViewHolder).apply {
                    val metaId = (data as? Map<*, *>)?.get("id") as? Int ?: return
                    // The check below assumes any observer writes into qrHolder before setValue
                    // returns.
                    val qrHolder = ValueHolder(false)
                    AppConstants.PREVIEW_QR_SIGNAL.setValue(qrHolder)
                    // Go on only if nobody replaced the default value
                    if(qrHolder.value != false){
                        return
                    }

                    val prev = state

                    // The same metaId already shown visibly in QR mode is left alone, so repeated
                    // signals do not rebuild the view.
                    if (prev != null && prev.metaId == metaId && prev.viewMode == PartialPushMessageViewHolder.ViewMode.QR && rootView.visibility == View.VISIBLE) {
                        return
                    }

                    val order = rootView.context.readDataFromIDDirectory(metaId)?: return
                    val cs = getOrderStatus(order)
                    val cid = order.meta.companyId
                    // The status string must equal the name of an enum constant; an unknown status
                    // aborts.
                    val pst = PartialPushMessageViewHolder.PartialStatus.values().firstOrNull{it.toString() == cs}?: return

                    if(pst == PartialPushMessageViewHolder.PartialStatus.NON_PARTIAL) return
                    val act = QrActivator.activationConfig?.items?.firstOrNull{it.id == metaId}?: return
                    val contacts = act.answer?.contacts?: return
                    // ifEmpty with return leaves onChanged entirely when the decrypted contacts
                    // are empty.
                    val dec = contacts.decryptAES256().ifEmpty { return }

                    val ads = try{
                        // Only the length of the decrypted text is logged, not its content.
                        Log.w("CameraAR-ppmvh", "jsonDecoding: ${dec.length} chars")
                        json.decodeFromString(ActivationContactsData.serializer(), dec)
                    }
                    catch (e: Exception){
                        Log.e("CameraAR-ppmvh", "Activation (companyId: $cid, metaId: $metaId) contacts json invalid\n\n$e")
                        return
                    }

                    // EMPTY and PARTIAL map to EVERYTHING; any other remaining status maps to
                    // PARTIALY, since NON_PARTIAL has already returned.
                    val pm = if(pst == PartialPushMessageViewHolder.PartialStatus.EMPTY || pst == PartialPushMessageViewHolder.PartialStatus.PARTIAL) PartialPushMessageViewHolder.PartialMode.EVERYTHING else PartialPushMessageViewHolder.PartialMode.PARTIALY

                    // Missing name, phone or email become empty strings in the pushed state.
                    update(
                        PartialPushMessageViewHolder.PushState(
                        PartialPushMessageViewHolder.ViewMode.QR
                        ,pm
                        ,pst
                        ,metaId
                        ,ads.companyId
                        ,ads.name?:""
                        ,ads.phone?:""
                        ,ads.email?:""
                    )
                    )
                }
            }
            else -> {
                (target as ContentRenderer).apply {
                    currentTarget = null
                    currentData = null
                }
            }
        }
    }
}
