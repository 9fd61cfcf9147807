package app.activation

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.vibrate

/**
 * A touch listener that detects when the provided view is touched by the given number of pointers
 * for at least [durationMillis] milliseconds.
 *
 * @property view the view to attach this listener to
 * @property launchedJob holds the pending long press job
 * @property requiredPointers the number of pointers (fingers) required to perform the long press
 * @property durationMillis the long press duration in milliseconds
 * @property onEvent callback invoked when the long press event is detected, receives the [View] instance
 */
class LongPressTouchListener(
    private val view: View,
    private val launchedJob: Ref.ObjectRef<Job?>,
    private val requiredPointers: Int,
    private val durationMillis: Long,
    private val onEvent: (View) -> Unit
) : View.OnTouchListener {

    private val vibrate = true

    /**
     * Returns true to consume the event on a MOVE outside the view, or on an UP after the duration
     * or with no job pending. A DOWN always returns false, so other handlers still receive it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val hitRect = Rect()
        val isWithinBounds: Boolean
        val temp: Boolean

        // The bounds come from the stored view, not from v, and are compared with raw pointer
        // coordinates.
        view.getGlobalVisibleRect(hitRect)
        isWithinBounds = hitRect.contains(x, y)

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val context: Context = view.context
                // Cancel any pending long press before possibly starting a new one.
                launchedJob.element?.cancel()
                launchedJob.element = null
                // A job starts only when exactly requiredPointers are down and the context is a
                // LifecycleOwner. lifecycleScope cancels the job when that lifecycle is destroyed.
                if (requiredPointers == event.pointerCount && context is LifecycleOwner) {
                    launchedJob.element = context.lifecycleScope.launch {
                        delay(durationMillis)
                        if (vibrate) context.vibrate(300L, -1)
                        onEvent.invoke(v)
                        launchedJob.element = null
                    }
                }
                temp = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Check if the touch is still within the bounds of the view. If the touch is outside
                // of the bounds, cancel the long click by cancelling the job.
                if (!isWithinBounds) {
                    launchedJob.element?.cancel()
                    launchedJob.element = null
                }
                temp = !isWithinBounds
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // downTime is the first pointer's DOWN. With durationMillis 500, an UP at 600 ms
                // counts as received and is consumed, but one at exactly 500 ms does not.
                val received = event.eventTime - event.downTime > durationMillis
                // Released before the duration: the pending long press is cancelled and the
                // event is consumed only when no long press was pending.
                if (!received) {
                    temp = launchedJob.element == null
                    launchedJob.element?.cancel()
                    launchedJob.element = null
                } else {
                    temp = true
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                launchedJob.element?.cancel()
                launchedJob.element = null
                temp = false
            }

            else -> temp = false
        }

        return temp
    }
}
