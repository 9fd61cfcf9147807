/*
 * Waits 250 ms, then shows step 1 of the fragment's flow.
 */
package app.camera

import kotlinx.coroutines.delay

internal class FragmentStateCoroutine(private val fragment: OjivaykaFragment) {
	suspend fun invokeSuspend() {
		delay(250)
		fragment.showStep(1, false)
	}
}
