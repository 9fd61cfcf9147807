/*
 * Inflates the zodiak_element layout and fills it from ResourceIds.attrIdsL: the drawable at index
 * 0 goes to the ImageView held in textView, and the string at index 1 to the TextView held in iv.
 */
package ru.talvomex.mmrs.cameraeasyar2.zodiak

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.activation.ResourceIds
import ru.talvomex.mmrs.R

class ZodiakElement(context: Context, attrs: AttributeSet) : LinearLayout(
    context,
    attrs
) {

    init {
        View.inflate(context, R.layout.zodiak_element, this)
        val a = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsL)
        val textView: ImageView = findViewById(R.id.imageBackground)
        textView.setImageDrawable(a.getDrawable(0))
        val iv: TextView = findViewById(R.id.textView)
        iv.text = a.getString(1)
        a.recycle()
    }
}
