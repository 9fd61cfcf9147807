/*
 * Closes the fragment's screen on a quick downward fling. In release builds it also reports a
 * close event with the profile email and device id. All other gesture callbacks do nothing or
 * return false.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.view.GestureDetector
import android.view.MotionEvent
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import kotlin.math.abs

internal class SwipeCloseGestureListener(private val fragment: OjivaykaFragment) : GestureDetector.OnGestureListener {
	override fun onDown(e: MotionEvent): Boolean = false
	
	override fun onFling(event: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
		// A null start event makes dt, dy and dx all zero, so the swipe test below fails.
		val dt = e2.eventTime - (event?.eventTime ?: e2.eventTime)
		val dy = e2.y - (event?.y ?: e2.y)
		val dx = abs(e2.x - (event?.x ?: e2.x))
		
		// A quick, mostly vertical downward swipe closes the screen
		if (dy > 100 && dy > dx && dt < 500) {
			// Example: y going from 200 to 350 with x moving 40 in 300 ms gives dy 150, above both
			// 100 and dx, so the screen closes.
			fragment.closeScreen()
			
			if (QrActivator.buildType == BuildType.RELEASE) {
				val pairUserInfo = Pair("info_profile", fragment.email)
				val pairDeviceId = Pair("Device_ID", (fragment.requireContext()).getAppDeviceId())
				"Self_animation_close".reportEvent(mapOf(pairUserInfo, pairDeviceId))
			}
			
			return true
		}
		
		return false
	}
	
	override fun onLongPress(e: MotionEvent) {}
	
	override fun onScroll(event: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false
	
	override fun onShowPress(e: MotionEvent) {}
	
	override fun onSingleTapUp(e: MotionEvent): Boolean = false
}
