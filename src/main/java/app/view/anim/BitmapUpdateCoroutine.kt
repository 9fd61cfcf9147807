/*
 * Polls the player's texture view about thirty times a second and copies each new frame into a
 * small background bitmap kept on the player view, clearing blurApplied so the frame counts as
 * unblurred. The bitmap is allocated once and refilled in place afterwards.
 */
package app.view.anim

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer
import kotlin.math.roundToInt

class BitmapUpdateCoroutine(private val playerView: VideoPlayerControllerViewPlusMediaPLayer) {
    suspend operator fun invoke(iofs: CoroutineScope) {

        // Runs until the given scope stops being active, checked both before the wait and after
        // each pass.
        while (true) {
            if (!iofs.isActive)
                break

            // 1000 / 30L is 33 ms by integer division.
            delay(1000 / 30L)
            playerView.let { g ->
                g.vvr?.get()?.let { tv ->
                    if (tv.isAvailable) {
                        val st = tv.surfaceTexture
                        if (st == null || (g.lastFrameTime != st?.timestamp)) {
                            var bm = g.backgroundBitmap
                            if (bm == null) {
                                try {
                                    val width = 16 * 8L
                                    // Height keeps the view's aspect: a 1080x1920 view gives 128 *
                                    // 1920 / 1080 ≈ 227.6, rounded to 228.
                                    val height = (width.toFloat() * tv.height / tv.width).roundToInt()
                                    bm = tv.getBitmap(width.toInt(), height)
                                    g.blurApplied = false
                                } catch (e: Exception) {
                                    Log.e("CameraAR-vpcvpmp", "bm = tv.getBitmap(128, 128) error $e")
                                }
                            } else {
                                try {
                                    tv.getBitmap(bm)
                                    g.blurApplied = false
                                } catch (e: Exception) {
                                    Log.e("CameraAR-vpcvpmp", "tv.getBitmap(bm) error $e")
                                }
                            }
                            // -1 is stored when the surface texture is null.
                            g.lastFrameTime = tv.surfaceTexture?.timestamp ?: -1
                            g.backgroundBitmap = bm
                        }
                    }
                }
            }

            if (!iofs.isActive)
                break
        }
    }
}
