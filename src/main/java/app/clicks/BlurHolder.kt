/*
 * Gives recycler rows a blurred panel: setupBlur finds a BlurView in the cell and makes it blur
 * the activity's slideLayout view behind it. The blurApplied flag makes setup run at most once per
 * holder, however often the row is rebound. Subclasses bind ResponsePhotographer data through
 * updateData2, which does nothing here.
 */
package app.clicks

import android.app.Activity
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.recyclerview.widget.RecyclerView
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import photographers.api.ResponsePhotographer
import ru.talvomex.mmrs.R

open class BlurHolder(
    @JvmField val cell: ViewGroup,
): RecyclerView.ViewHolder(cell) {
    @JvmField
    var blurApplied = false
    open fun updateData2(l: ResponsePhotographer?) {}

    fun setupBlur() {
        if (blurApplied) {
            return
        }
        // The flag is set before any lookup, so if the BlurView, an Activity context or
        // slideLayout is missing, later calls still return early and never retry.
        blurApplied = true

        cell.findViewById<BlurView>(R.id.blurView)?.let { blurView: BlurView ->
            blurView.let { blurView ->
                blurView.context
                    .let { context ->
                        (context as? Activity)?.let { activity ->
                            val decorView = activity.window.decorView

                            //Set drawable to draw in the beginning of each blurred frame (Optional).
                            //Can be used in case your layout has a lot of transparent space and your content
                            //gets kinda lost after after blur is applied.
                            val windowBackground = decorView.background
                            decorView
                                .findViewById<ViewGroup>(R.id.slideLayout)
                                ?.let { target ->
                                    blurView.setupWith(target)
                                        .setFrameClearDrawable(windowBackground)
                                        .setBlurAlgorithm(RenderScriptBlur(activity))
                                        .setBlurRadius(10f)
                                        .setBlurAutoUpdate(true)
                                    // Outline comes from the background and clipping is on, so the
                                    // blur is cut to the background's shape.
                                    blurView.outlineProvider = ViewOutlineProvider.BACKGROUND
                                    blurView.setClipToOutline(true)
                                }
                        }
                    }
            }
        }
    }
}
