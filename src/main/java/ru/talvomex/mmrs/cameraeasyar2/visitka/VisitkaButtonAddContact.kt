package ru.talvomex.mmrs.cameraeasyar2.visitka

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.activation.ResourceIds
import ru.talvomex.mmrs.R

class VisitkaButtonAddContact(context: Context, attrs: AttributeSet) : FrameLayout(
    context,
    attrs
) {

    init {
        View.inflate(context, R.layout.visitka_button_add_contact, this)
        // Indexes 0 to 2 are positions in ResourceIds.attrIdsJ, not XML order: 0 is the ripple,
        // 1 the background, 2 the text. The array must be recycled once read.
        val a = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsJ)
        val imageBackground: ImageView = findViewById(R.id.imageBackground)
        val imageRipple: ImageView = findViewById(R.id.imageRipple)
        val textView: TextView = findViewById(R.id.textView)
        imageBackground.setImageDrawable(a.getDrawable(1))
        imageRipple.setImageDrawable(a.getDrawable(0))
        textView.text = a.getText(2)
        a.recycle()
    }
}
