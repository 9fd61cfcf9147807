/*
 * Inflates a layout into this FrameLayout and shows a title in one TextView. The title comes from
 * the first styled attribute in the XML, or later from setText.
 */
package ru.talvomex.mmrs.view

import app.activation.ResourceIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import ru.talvomex.mmrs.R

open class AlertDialogButton : FrameLayout {

    var title : String = ""

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        val scale = resources.displayMetrics.density

        val styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsA)
        val inflatedView = View.inflate(context, R.layout.view_alert_dialog_button, this)
        val titleView = inflatedView.findViewById<TextView>(R.id.inputEdittextBottomTextView)
        // getString gives null when the attribute is absent, so the empty default is kept.
        title = styledAttrs?.getString(0) ?: title
        styledAttrs?.recycle()
        titleView.text = title

    }

    /**
     * The title is stored even when the TextView isn't found, so the title property stays current.
     */
    fun setText(v : String){
        title = v
        val titleView = findViewById<TextView>(R.id.inputEdittextBottomTextView)
        if(titleView != null) titleView.text = v
    }
}
