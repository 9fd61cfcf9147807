/*
 * One Observer whose behaviour is selected by an integer type, with the target cast to the class
 * that type expects. Type 0 hides a view, 1 turns a partial QR signal into a push-message state,
 * and 2 drops a pending profile source. Type 3 feeds touch events to mesh rotation and scaling,
 * and any other value runs a tap detector on a projection overlay. The gesture helpers keep their
 * state in the TransformHolder passed to them and change its rotation and scale arrays in place. A
 * mismatched type and target fails with a class cast exception on the first change.
 */
package app.camera

import android.graphics.PointF
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.camera.ar.ProjectionOverlay
import app.camera.ar.TransformHolder
import cn.garretix.sdk.GLView
import activation.ActivationContactsData
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.decryptAES256
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * type and target are fixed at construction; params must be a Map for type 1 and a MotionEvent for
 * type 3 and the default branch.
 */
class SignalObserver2(val type: Int, val target: Any?) : Observer<Any> {
    override fun onChanged(params: Any) {
        when (type) {
            0 -> {
                (target as View).also { vPlayer ->
                    vPlayer.visibility = View.INVISIBLE
                    // Both invisibility and zero alpha are set, so showing the view again needs
                    // both restored.
                    vPlayer.alpha = 0.0f
                }
            }
            1 -> {
                (target as PartialPushMessageViewHolder).also l1@{ viewHolder ->
                    Log.w("CameraAR-ppmvh", "SIGNAL_PARTIAL_QR_CODE_LOADED params: $params")
                    // Each missing or mistyped field ends the branch silently, so the last log
                    // line written shows how far parsing got.
                    val map = params as? Map<*, *> ?: return@l1
                    Log.w("CameraAR-ppmvh", "SIGNAL_PARTIAL_QR_CODE_LOADED params: $params OK")
                    val id = (map["id"] as? Int) ?: return@l1
                    Log.w("CameraAR-ppmvh", "SIGNAL_PARTIAL_QR_CODE_LOADED id: $id")
                    val type = (map["type"] as? String) ?: return@l1
                    Log.w("CameraAR-ppmvh", "SIGNAL_PARTIAL_QR_CODE_LOADED type: $type")
                    // The type string must equal some constant's toString exactly; otherwise
                    // nothing happens.
                    val orderType = PartialPushMessageViewHolder.ActivationType.values().find { it.toString() == type } ?: return@l1
                    Log.w("CameraAR-ppmvh", "SIGNAL_PARTIAL_QR_CODE_LOADED orderType: $orderType")
                    // NON_PARTIAL orders never change the holder's state.
                    if (orderType == PartialPushMessageViewHolder.ActivationType.NON_PARTIAL) return@l1
                    val config = QrActivator.activationConfig ?: return@l1
                    val items = config.items ?: return@l1
                    // The signal's id selects the activation item from the current config; with no
                    // matching item nothing is shown.
                    val item = items.find { it.id == id } ?: return@l1
                    val itemAnswer = item.answer ?: return@l1
                    val contacts = (itemAnswer.contacts) ?: return@l1
                    val decrypted = contacts.decryptAES256()
                    // An empty decrypted contacts text stops the branch before any JSON decoding.
                    if (decrypted.isEmpty()) return@l1
                    // A decode failure is logged with the order id and ends the branch, leaving
                    // the holder's state unchanged.
                    val data = try {
                        Log.w("CameraAR-ppmvh", "jsonDecoding: ${decrypted.length} chars")
                        json.decodeFromString(ActivationContactsData.serializer(), decrypted)
                    } catch (ex: Exception) {
                        Log.e("CameraAR-ppmvh", "Activation (metaId: $id) contacts json invalid\n\n$ex")
                        return@l1
                    }
                    // EMPTY and PARTIAL map to source EVERYTHING; any other type still present
                    // here maps to PARTIALY.
                    val source = if (
                        orderType == PartialPushMessageViewHolder.ActivationType.EMPTY
                        || orderType == PartialPushMessageViewHolder.ActivationType.PARTIAL
                    ) {
                        PartialPushMessageViewHolder.ActivationSource.EVERYTHING
                    } else {
                        PartialPushMessageViewHolder.ActivationSource.PARTIALY
                    }
                    // Null name, phone and email become empty strings; companyId is passed on as
                    // decoded.
                    viewHolder.applyState(PartialPushMessageViewHolder.PushState(
                        state = PartialPushMessageViewHolder.ActivationMarkers.QR,
                        source = source,
                        type = orderType,
                        orderId = id,
                        companyId = data.companyId,
                        name = data.name ?: "",
                        phone = data.phone ?: "",
                        email = data.email ?: "",
                    ))
                }
            }
            2 -> {
                (target as ProfilePushMessageViewHolder).also { vh ->
                    vh.profileSource?.cancel()
                    // Clearing the field after cancel lets later code see that no profile source
                    // is pending.
                    vh.profileSource = null
                    Log.w("CameraAR-ppmvh", "SIGNAL_ON_ALL_MARKERS_LOST")
                }
            }
            3 -> {
                (target as TransformHolder).also { glMeshTransform ->
                    (params as MotionEvent).also { ev1 ->
                        if (glMeshTransform.isEnabled) {
                            val points = glMeshTransform.points
                            val pairs = glMeshTransform.pairs
                            if (ev1.pointerCount == 1) {
                                processOneTouche(ev1, glMeshTransform, points, pairs)
                            } else if (ev1.pointerCount == 2) {
                                processTwoTouches(ev1, glMeshTransform, points, pairs)
                            } else if (ev1.pointerCount == 3) {
                                processThreeTouches(ev1)
                            }
                        }
                    }
                }
            }
            else -> {
                target as ProjectionOverlay
                // Taps are ignored while the overlay is hidden, so tracking state stays as it was.
                if (!target.visible) return@onChanged
                val ev1 = params as MotionEvent

                // Only single-pointer events can produce a tap.
                if (ev1.pointerCount != 1) return@onChanged
                // The hit test uses the touch position converted to UI coordinates by DebugUtils.
                val contains = target.isHit(DebugUtils.toUIX(ev1.x), DebugUtils.toUIY(ev1.y))

                when (ev1.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Tracking only runs while no observers group is set or the overlay is not
                        // ready yet; a down inside starts tracking with frameCount 1, a down
                        // outside clears it.
                        if (target.observers == null || !target.isReady()) {
                            target.hitCount = 0
                            target.tracking = contains
                            target.frameCount = if (contains) 1 else 0
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (target.observers == null || !target.isReady()) {
                            // Leaving the overlay ends tracking for the rest of the gesture;
                            // moving back in restores frameCount but not tracking.
                            if (!contains) target.tracking = false
                            target.frameCount = if (contains) 1 else 0
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        // Cancel resets all tap state regardless of readiness.
                        target.hitCount = 0
                        target.frameCount = 0
                        target.tracking = false
                    }
                    MotionEvent.ACTION_UP -> {
                        if (target.observers == null || !target.isReady()) {
                            // A tap counts only if the pointer stayed inside the overlay. For
                            // example, down inside, then a move outside, then back inside and up
                            // gives no hit, because tracking stayed false.
                            if (target.frameCount > 0 && target.tracking) {
                                target.hitCount = 1
                            }
                            target.frameCount = 0
                            target.tracking = false
                            if (target.hitCount > 0) {
                                target.hitCount = 0
                                // Each counted tap advances state by one and calls onSuccess.
                                target.state++
                                target.onSuccess?.invoke()

                                // Once this tap makes the overlay ready, onError is invoked and
                                // every other ready overlay in the same observers group gets
                                // setRotation with its width plus one.
                                if (target.isReady()) {
                                    target.onError?.invoke()
                                    target.observers?.observers?.forEach { projectionOverlay ->
                                        if (projectionOverlay != target) {
                                            if (projectionOverlay.isReady()) {
                                                projectionOverlay.setRotation(projectionOverlay.getWidth() + 1)
                                                (projectionOverlay as? ProjectionOverlay)?.also { }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a one-finger drag into rotation about an axis chosen by the number of quick downs before
 * it. A down clears the histories, marks touching and records the down time. An up or cancel
 * clears the histories and the touching flags.
 */
private fun processOneTouche(
    event: MotionEvent,
    transform: TransformHolder,
    points: ArrayList<PointF>,
    pairs: ArrayList<Pair<PointF, PointF>>,
) {
    if (event.pointerCount != 1) return
    Log.w("CameraAR-gmt", "GLMeshTransform.processOneTouche()")
    val touchTimes = transform.touchTimes
    when (event.action) {
        // ACTION_POINTER_2_DOWN is handled like a fresh down, restarting the history.
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_2_DOWN -> {
            pairs.clear()
            points.clear()
            points.add(PointF(event.x, event.y))
            transform.isTouching = true
            TransformHolder.touchActive = true
            touchTimes.add(event.downTime)
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_2_UP -> {
            transform.isTouching = false
            TransformHolder.touchActive = false
            points.clear()
            pairs.clear()
        }
    }
    // touchFrames counts events while touching and drops to 0 once touching ends.
    transform.touchFrames = if (transform.isTouching) transform.touchFrames + 1 else 0
    if (event.action == MotionEvent.ACTION_MOVE) {
        val size = points.size
        // With no stored point, the move is only recorded and serves as the previous point for the
        // next move.
        if (size > 0) {
            val previous = PointF(points[size - 1].x, points[size - 1].y)
            val current = PointF(event.x, event.y)
            val center = PointF(GLView.Width / 2.0f, GLView.Height / 2.0f)
            val delta = PointF(current.x - previous.x, current.y - previous.y)
            val toCenter = PointF(center.x - previous.x, center.y - previous.y)
            // perpendicular to the line from the previous point to the screen center
            val normal = PointF(center.y - previous.y, previous.x - center.x)
            val normalLength = sqrt(normal.x * normal.x + normal.y * normal.y)
            val unitNormal = PointF(normal.x / normalLength, normal.y / normalLength)
            val radius = sqrt(toCenter.x * toCenter.x + toCenter.y * toCenter.y)
            // The sign of the movement along the normal tells which way around the center the
            // finger turns; it sets the sign of the rotation.
            var dotV = delta.x * unitNormal.x + delta.y * unitNormal.y
            val fromCenter = PointF(previous.x - center.x, previous.y - center.y)
            val currentFromCenter = PointF(current.x - center.x, current.y - center.y)
            val fromCenterLength = sqrt(fromCenter.x * fromCenter.x + fromCenter.y * fromCenter.y)
            // The current point is rescaled to the previous point's distance from the center, so
            // the chord between the two points measures only the turn.
            val ratio = fromCenterLength /
                    sqrt(currentFromCenter.x * currentFromCenter.x + currentFromCenter.y * currentFromCenter.y)
            currentFromCenter.x *= ratio
            currentFromCenter.y *= ratio
            val dx = fromCenter.x - currentFromCenter.x
            val dy = fromCenter.y - currentFromCenter.y
            // For example, center (500,1000), previous (600,1000) and current (600,1100) give a
            // chord of about 76.5 over radius 100. That is an angle of about 0.77 radians, close
            // to the true 0.785, with dotV 100, so the turn is positive.
            val angle = sqrt(dx * dx + dy * dy) / radius
            Log.w(
                "CameraAR-gmt",
                "3D touch dx: ${current.x - previous.x}, dy: ${current.y - previous.y} time: " +
                        "${event.eventTime}, ui position: (${current.x}, ${current.y}" +
                        "), preview: (${previous.x}, ${previous.y}) history.size: $size" +
                        ", R: $radius, dotV: $dotV, angle: ${floor(angle.toDouble())}"
            )
            points.add(PointF(event.x, event.y))
            var timesCount = touchTimes.size
            // Any gap above 300 ms between successive recorded down times empties the list, so
            // only a run of quick downs keeps a count of 2 or 3.
            for (i in 1 until timesCount) {
                if (touchTimes[i] - touchTimes[i - 1] > 300L) {
                    touchTimes.clear()
                    timesCount = 0
                    break
                }
            }
            // the number of quick taps before the move picks the rotation axis
            val rotation = transform.rotation
            // Two recorded downs select the x axis, three the y axis, and any other count the z
            // axis.
            when (timesCount) {
                2 -> {
                    rotation[0] = 1.0f
                    rotation[1] = 0.0f
                    rotation[2] = 0.0f
                }
                3 -> {
                    rotation[0] = 0.0f
                    rotation[1] = 1.0f
                    rotation[2] = 0.0f
                }
                else -> {
                    rotation[0] = 0.0f
                    rotation[1] = 0.0f
                    rotation[2] = 1.0f
                }
            }
            // invertRotation belongs to TransformHolder rather than to one instance, so it flips
            // the direction for every transform.
            if (TransformHolder.invertRotation) {
                dotV *= -1.0f
            }
            // rotation[3] accumulates the signed angle over the drag, while rotationDelta keeps
            // only this move's step.
            rotation[3] += (if (dotV > 0.0f) 1 else -1) * angle
            transform.rotationDelta = (if (dotV > 0.0f) 1 else -1) * angle
            // Returning skips the add below, which is reached only when the move found no stored
            // point.
            return
        }
        points.add(PointF(event.x, event.y))
    }
}

/**
 * Scales the transform by the ratio of successive finger distances during a two-finger move. Any
 * down, up, cancel or pointer change clears the histories and rotationDelta, so the next move
 * starts from a new baseline pair.
 */
private fun processTwoTouches(
    event: MotionEvent,
    transform: TransformHolder,
    points: ArrayList<PointF>,
    pairs: ArrayList<Pair<PointF, PointF>>,
) {
    if (event.pointerCount != 2) return
    val actionMasked = event.actionMasked
    if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_UP
        || actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_POINTER_UP
        || actionMasked == MotionEvent.ACTION_POINTER_DOWN
        || actionMasked == MotionEvent.ACTION_POINTER_2_DOWN || actionMasked == MotionEvent.ACTION_POINTER_2_UP
    ) {
        transform.rotationDelta = 0.0f
        pairs.clear()
        points.clear()
    }
    if (event.actionMasked == MotionEvent.ACTION_MOVE) {
        val size = pairs.size
        if (size <= 0) {
            // The first move only stores the baseline pair; scaling starts with the second move.
            pairs.add(Pair(PointF(event.getX(0), event.getY(0)), PointF(event.getX(1), event.getY(1))))
        } else {
            val first = pairs[size - 1].first
            val second = pairs[size - 1].second
            val firstPointer = PointF(event.getX(0), event.getY(0))
            val secondPointer = PointF(event.getX(1), event.getY(1))
            pairs.add(Pair(firstPointer, secondPointer))
            val dx = firstPointer.x - secondPointer.x
            val dy = firstPointer.y - secondPointer.y
            val distance = sqrt(dx * dx + dy * dy)
            val previousDx = first.x - second.x
            val previousDy = first.y - second.y
            // pinch: scale by the change of the distance between the two fingers
            val factor = distance / sqrt(previousDx * previousDx + previousDy * previousDy)
            val scale = transform.scale
            // For example, fingers 200 px apart and then 250 px apart give a factor of 1.25 on
            // every axis; the factors multiply across moves, so scale compounds.
            scale[0] *= factor
            scale[1] *= factor
            scale[2] *= factor
        }
    }
}

private fun processThreeTouches(event: MotionEvent) {
    // Only the down event that brings the count to three fingers posts the toggle; three-finger
    // moves and ups are ignored.
    if (event.pointerCount == 3
        && (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)
    ) {
        Log.w("CameraAR-gmt", "GLMeshTransform processThreeTouches() EVENT_TOGGLE_GLARROWS")
        AppConstants.EVENT_TOGGLE_GLARROWS.postValue(null, Lifecycle.State.STARTED)
    }
}
