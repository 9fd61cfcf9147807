// Stand-in for com.github.Dimezis:BlurView 1.6.6 (eightbitlab.com.blurview, JitPack, not served
// here): the same API the app calls. Instead of blurring the target view it draws a translucent
// veil whose opacity follows the blur radius (radius 25 = full veil), so a blurred state shows.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

open class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), BlurViewFacade {

    private var target: ViewGroup? = null
    private var radius = 16f
    private var enabled = true
    private var overlayColor = 0x66FFFFFF

    init {
        setWillNotDraw(false)
    }

    fun setupWith(rootView: ViewGroup): BlurViewFacade {
        target = rootView
        invalidate()
        return this
    }

    override fun setBlurRadius(radius: Float): BlurViewFacade {
        this.radius = radius
        invalidate()
        return this
    }

    override fun setBlurEnabled(enabled: Boolean): BlurViewFacade {
        this.enabled = enabled
        invalidate()
        return this
    }

    override fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade = this

    override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this

    override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade = this

    override fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = this

    override fun setOverlayColor(overlayColor: Int): BlurViewFacade {
        this.overlayColor = overlayColor
        invalidate()
        return this
    }

    override fun draw(canvas: Canvas) {
        if (enabled && target != null) {
            val alpha = ((radius.coerceIn(0f, 25f) / 25f) * 0xCC).toInt()
            canvas.drawColor((alpha shl 24) or (overlayColor and 0xFFFFFF))
        }
        super.draw(canvas)
    }
}

interface BlurViewFacade {
    fun setBlurEnabled(enabled: Boolean): BlurViewFacade
    fun setBlurAutoUpdate(enabled: Boolean): BlurViewFacade
    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade
    fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade
    fun setBlurRadius(radius: Float): BlurViewFacade
    fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade
    fun setOverlayColor(overlayColor: Int): BlurViewFacade
}

interface BlurAlgorithm

/**
 * Stand-in for the RenderScript blur algorithm; the veil above needs no algorithm.
 */
class RenderScriptBlur(context: Context) : BlurAlgorithm
