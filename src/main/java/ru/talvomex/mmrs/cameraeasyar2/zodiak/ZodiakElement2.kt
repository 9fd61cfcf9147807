/*
 * Inflates zodiak_element_2 and fills its image and text from the same attrIdsL indexes as
 * ZodiakElement (0 drawable, 1 string), so both views accept the same XML attributes; the
 * attribute array is recycled after reading.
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

class ZodiakElement2(context: Context, attrs: AttributeSet) : LinearLayout(
    context,
    attrs
) {

    init {
        View.inflate(context, R.layout.zodiak_element_2, this)
        val a = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsL)
        val imageView: ImageView = findViewById(R.id.imageBackground)
        val textView: TextView = findViewById(R.id.textView)
        imageView.setImageDrawable(a.getDrawable(0))
        textView.setText(a.getString(1))
        a.recycle()
    }
}
