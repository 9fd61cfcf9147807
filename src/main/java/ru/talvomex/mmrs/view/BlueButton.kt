/*
 * Builds a button from an inflated layout, taking its title, text size and starting enabled state
 * from XML attributes. The setEnabled override keeps the inner container's enabled flag, alpha and
 * elevation, and an optional progress indicator, in step with the view's own enabled state.
 */
package ru.talvomex.mmrs.view

import app.activation.ResourceIds
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ru.talvomex.mmrs.R

class BlueButton : FrameLayout {

    var showProgressBarWhenDisabled : Boolean = false
    set(value) {
        field = value
        // Assigning the current value reruns the setEnabled override below, so a change to this
        // flag updates the progress indicator at once.
        isEnabled = isEnabled
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        View.inflate(context, R.layout.view_blue_button, this)
        val styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsB)

        val titleView = findViewById<TextView>(R.id.subtitle1Text)
        titleView?.text = styledAttrs.getString(4)

        // getDimension returns pixels, and dividing by density gives the value the textSize setter
        // takes as sp; 32 px at density 2 gives 16.
        titleView.textSize = styledAttrs.getDimension(3, titleView.textSize) / context.resources.displayMetrics.density

        val isEnabled = styledAttrs.getBoolean(1, false)
        val inButtonContainer = findViewById<View>(R.id.inButtonContainer)
        inButtonContainer?.isEnabled = isEnabled
        titleView.alpha = if(isEnabled) 1f else 0.5f
        inButtonContainer.alpha = if(isEnabled) 1f else 0.5f
        // Five units scaled by the system density and truncated to whole pixels: at density 2.75,
        // 13.75 becomes 13.
        inButtonContainer.elevation = if(isEnabled) (5 * Resources.getSystem().displayMetrics.density).toInt().toFloat() else 0f
        showProgressBarWhenDisabled = styledAttrs.getBoolean(2, false)
        this.isEnabled = isEnabled

        styledAttrs.recycle()

    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        val inButtonContainer = findViewById<View>(R.id.inButtonContainer)
        val titleView = findViewById<TextView>(R.id.subtitle1Text)

        inButtonContainer?.isEnabled = enabled
        inButtonContainer?.alpha = if(enabled) 1f else 0.5f
        titleView?.alpha = if(enabled) 1f else 0.5f
        inButtonContainer.elevation =  if(enabled) (5 * Resources.getSystem().displayMetrics.density).toInt().toFloat() else 0f

        val progressBar = findViewById<View>(R.id.circularProgressIndicator)
        progressBar?.visibility = if(showProgressBarWhenDisabled && !enabled) View.VISIBLE else View.GONE

        // The title is hidden while the indicator is shown in its place.
        if(progressBar != null && showProgressBarWhenDisabled && !enabled) titleView?.alpha = 0f
    }

}
