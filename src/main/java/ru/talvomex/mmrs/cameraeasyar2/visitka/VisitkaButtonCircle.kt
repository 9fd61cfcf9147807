/*
 * Inflates the circular button layout and copies two drawables from ResourceIds.attrIdsK into it:
 * index 0 goes to the background image and index 1 to the ripple image, the reverse of the
 * add-contact button's order; link starts empty.
 */
package ru.talvomex.mmrs.cameraeasyar2.visitka

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.activation.ResourceIds
import ru.talvomex.mmrs.R

class VisitkaButtonCircle(context: Context, attrs: AttributeSet) : FrameLayout(
    context,
    attrs
) {
    var link = ""

    init {
        View.inflate(context, R.layout.visitka_button_circle, this)
        val a = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsK)
        val imageBackground: ImageView = findViewById(R.id.imageBackground)
        val imageRipple: ImageView = findViewById(R.id.imageRipple)
        imageBackground.setImageDrawable(a.getDrawable(0))
        imageRipple.setImageDrawable(a.getDrawable(1))
        a.recycle()
        link = ""
    }
}
