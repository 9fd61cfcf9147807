/*
 * One LiveData observer plays four roles, picked by key, and value is cast to the type that role
 * needs. Key 0 formats a Long into a two-field timer text, and key 1 fades a view out. Key 2 turns
 * a video renderer's order data into a contacts push message. Any other key turns touch moves into
 * rotation and scale of a tracked content renderer. For key 2 the data moves from the event map to
 * the renderer's data, then its order status and numeric id, then the matching activation config
 * item and its decrypted contacts JSON, and ends in PartialPushMessageViewHolder.applyState.
 */
package app.camera

import activation.ActivationContactsData
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.marker.ContentRenderer
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder.ActivationMarkers
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder.ActivationSource
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder.ActivationType
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder.PushState
import ru.talvomex.mmrs.decryptAES256
import ru.talvomex.mmrs.getOrderStatus
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.getIntPartOfQR
import kotlin.math.sqrt

class CameraEventObserver(
    val key: Int,
    val value: Any
) : Observer<Any> {
    override fun onChanged(t: Any) {
        when (key) {

            0 -> { // timerObserver
                // A value that is not a TextView throws ClassCastException here, and events that
                // are not Long are ignored.
                value as TextView
                if (t is Long) {
                    // The right field is t / 1,000,000 mod 60 and the left is t / 60,000,000 mod
                    // 60, each padded to two digits; for example t = 125,000,000 shows "02:05".
                    val milliseconds = (t / 1000000) % 60
                    val seconds = (t / 60000000) % 60

                    value.text = "${seconds.toString().padStart(2, '0')}:${
                        milliseconds.toString().padStart(2, '0')
                    }"
                }
            } // end timerObserver

            1 -> { // cameraControlObserver
                value as View

                // clearAnimation cancels any legacy Animation on the view; the 300 ms fade then
                // runs and calls ViewActionRunnable with argument 0 when it ends.
                value.clearAnimation()
                value.animate().setDuration(300)
                    .alpha(0f)
                    .withEndAction(ViewActionRunnable(value, 0))
            } // end cameraControlObserver

            2 -> { // pushMessageHvmObserver
                value as PartialPushMessageViewHolder
                val marker = ActivationMarkers.MARKER
                // Stays true on every early return until contacts JSON is found, so the finally
                // block can hide a marker message left over from an earlier event.
                var invalidVisibility = true

                try {
                    // A return here still runs the finally block, so it may hide the message.
                    @Suppress("UNCHECKED_CAST")
                    val eventValue = t as? Map<String, Any?> ?: return

                    val vRenderer = eventValue[AppConstants.rendererKey] as? VideoRenderer ?: return
                    val triplet = vRenderer.data ?: return
                    val meta = triplet.meta
                    val orderStatus = getOrderStatus(triplet)

                    // Orders with the "normal" status get no message.
                    if (orderStatus == "normal") return

                    // The status must exactly match the toString of an ActivationType, otherwise
                    // nothing is shown.
                    val partState = ActivationType.values().firstOrNull { type -> type.toString() == orderStatus }
                        ?: return

                    val metaOrderIdInt = meta.id.getIntPartOfQR()
                    // A negative result from getIntPartOfQR is treated as having no usable id.
                    if (metaOrderIdInt < 0) return

                    val items = QrActivator.activationConfig?.items ?: return
                    // If several config items share the id, the first one wins.
                    val answer = items.firstOrNull { it.id == metaOrderIdInt }?.answer ?: return
                    val contactsJson = answer.contacts ?: return

                    // контакты найдены - дальше сообщение маркера не скрываем
                    invalidVisibility = false
                    // From here on invalidVisibility is false, so an empty decrypt result or bad
                    // JSON returns without hiding a marker message already on screen.
                    val payload = contactsJson.decryptAES256()
                    if (payload.isEmpty()) {
                        return
                    }

                    // A parse failure is logged with the company and order id and ends handling
                    // without applying any state.
                    val contactsData = try {
                        Log.w("CameraAR-ppmvh", "jsonDecoding: ${payload.length} chars")
                        json.decodeFromString(ActivationContactsData.serializer(), payload)
                    } catch (ex: Exception) {
                        Log.e("CameraAR-ppmvh",
                            "Activation (companyId: ${meta.companyId}, metaId: $metaOrderIdInt) contacts json invalid\n\n$ex")
                        return
                    }

                    // Missing name, phone or email become empty strings; state and source are both
                    // the marker values.
                    value.applyState(PushState(
                        state = ActivationMarkers.MARKER,
                        source = ActivationSource.MARKER,
                        type = partState,

                        orderId = metaOrderIdInt,
                        companyId = meta.companyId,

                        name = contactsData.name ?: "",
                        phone = contactsData.phone ?: "",
                        email = contactsData.email ?: ""
                    ))
                } finally {
                    // нет данных для маркера - скрываем показанное сообщение маркера
                    if (invalidVisibility && value.pushState?.state == marker
                        && !value.suppressed && value.view.visibility == View.VISIBLE
                    )
                        // Hides only a visible, unsuppressed message whose current state is the
                        // marker one, so messages from other sources stay.
                        value.hide()
                }
            } // end pushMessageHvmObserver

            else -> { // resize and rotate target
                value as ContentRenderer

                // Gestures do nothing unless transform is enabled and the renderer has a
                // trackingId.
                if (!AppConstants.transformEnabled) return

                value.trackingId ?: return

                if (t is MotionEvent) {
                    // Without historical samples there is no earlier position to compare with, so
                    // the event is dropped and refresh is not called.
                    val lengthCount = t.historySize
                    if (lengthCount > 0) {
                        // Three or more pointers change nothing, but refresh still runs.
                        when (t.pointerCount) {
                            1 -> {
                                // Вращение
                                val currentX = t.x
                                val currentY = t.y
                                // The newest batched sample before the current position.
                                val ptrLast = lengthCount - 1
                                val previousX = t.getHistoricalX(ptrLast)
                                val previousY = t.getHistoricalY(ptrLast)

                                val rotationC = value.rotationAccum
                                // Each pixel of horizontal motion adds one degree. rotationAccum
                                // keeps the unrounded sum, seeded from rotateAngle the first time,
                                // so small moves are not lost to rounding. For example, 12 plus 4
                                // gives 16, so rotateAngle becomes 15; toInt truncates toward
                                // zero, so -7 gives -5.
                                val rotation = (rotationC ?: value.rotateAngle.toFloat()) + (currentX - previousX)
                                value.rotationAccum = rotation
                                // результатом будет число кратное 5
                                value.rotateAngle = (rotation / 5).toInt() * 5

                                // Увеличение
                                val markerSize = value.markerSize
                                // Vertical motion changes scaleFactor by 1 per 100 px, floored at
                                // 0 and capped at the larger marker side. For example, factor 1.0
                                // with a 50 px downward move gives 1.5.
                                value.scaleFactor = minOf(
                                    maxOf(markerSize[0], markerSize[1]),
                                    maxOf(0f, value.scaleFactor + ((currentY - previousY) / 100))
                                )
                            }
                            2 -> {
                                // Увеличение
                                val p1x0 = t.getX(0)
                                val p1y0 = t.getY(0)
                                val p1xh = t.getHistoricalX(0, lengthCount - 1)
                                val p1yh = t.getHistoricalY(0, lengthCount - 1)
                                val p2x0 = t.getX(1)
                                val p2y0 = t.getY(1)
                                val p2xh = t.getHistoricalX(1, lengthCount - 1)
                                val p2yh = t.getHistoricalY(1, lengthCount - 1)

                                val dist0 = sqrt((p1x0 - p2x0) * (p1x0 - p2x0) + (p1y0 - p2y0) * (p1y0 - p2y0))
                                val distH = sqrt((p1xh - p2xh) * (p1xh - p2xh) + (p1yh - p2yh) * (p1yh - p2yh))
                                // The ratio of current to previous finger spacing: for example,
                                // 300 px now against 200 px before gives 1.5.
                                val scale = dist0 / distH

                                // Multiplies into the extra scale but never below 1, so pinching
                                // in stops at 1 while pinching out has no cap.
                                value.effectExtraScale = maxOf(1f, value.effectExtraScale * scale)
                            }
                        }

                        // обновим маркер
						value.refresh(value)
                    }
                }
            } // end else - resize and rotate target
        }
    }
}
