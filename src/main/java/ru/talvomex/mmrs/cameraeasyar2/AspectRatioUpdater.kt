/*
 * Callback that sets a CardView's ConstraintLayout dimension ratio to a reported float and lays
 * the card out again; the preview fragment passes it to the player.
 */
package ru.talvomex.mmrs.cameraeasyar2

import android.view.View

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

class AspectRatioUpdater(private val card: CardView) : (View, Float) -> Unit {
    override fun invoke(v: View, r: Float) {
        (card.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio = r.toString()
        card.requestLayout()
    }
}
