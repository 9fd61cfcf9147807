/*
 * Places children on a circle of radius 360 px around the layout's padded centre. Children 0 to 5,
 * and children from 6 on, each take angles from 60° in 15° steps by index mod 6, on opposite
 * halves of the circle. onMeasure repeats the same geometry relative to the centre and sizes the
 * view to twice the farthest extent plus padding, so the size is symmetric about the centre that
 * onLayout uses.
 */
package ru.talvomex.mmrs.cameraeasyar2.zodiak

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.abs

class ZodiakLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs, 0) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = 2 * 180f
        val height = 2 * 180f
        val horizontalPadding = paddingLeft - paddingRight
        val verticalPadding = paddingTop - paddingBottom

        val centerX =
            (right - left + horizontalPadding) / 2f
        val centerY =
            (bottom - top + verticalPadding) / 2f

        val count = childCount

        for (idx in 0 until count) {
            val child = getChildAt(idx)

            // the first six children form the left arc, the rest the right one
            val rotation = floatArrayOf(-1f, 1f, 1f)
            if (idx >= 6) {
                rotation[0] = 1f
                rotation[1] = 0f
                rotation[2] = -1f
            }

            // For idx 0 to 5 a point is (360 cos a, −360 sin a), above the centre: 60° gives (180,
            // −312) and 135° gives (−255, −255). From idx 6 both signs flip, so idx 6 at 60° sits
            // at (−180, 312).
            val xPos = -rotation[0] * width
            val yPos = rotation[0] * height
            val startAngle = (Math.PI / 12 * 4).toFloat()

            val offsetAngle = (Math.PI / 12).toFloat()

            val angle: Double = (startAngle + (idx % 6) * offsetAngle).toDouble()


            // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size.
            child.measure(0, 0)
            val cw = child.measuredWidth.toFloat()
            val ch = child.measuredHeight.toFloat()

            // The first six children hang left of their point, with the right edge ch/2 past it;
            // later children start ch/2 before it; all are centred vertically on it.
            val fx = (xPos * Math.cos(angle).toFloat() + centerX
                    - cw * rotation[1]) + ch * rotation[2] / 2
            val fy = yPos * Math.sin(angle).toFloat() + centerY - ch / 2

            child.layout(fx.toInt(), fy.toInt(), (fx + cw).toInt(), (fy + ch).toInt())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val count = childCount

        var maxR = 0f
        var maxL = 0f
        var maxT = 0f
        var maxB = 0f

        for (idx in 0 until count) {
            val child = getChildAt(idx)

            val rotation = floatArrayOf(-1f, 1f, 1f)
            if (idx >= 6) {
                rotation[0] = 1f
                rotation[1] = 0f
                rotation[2] = -1f
            }

            val xPos = -rotation[0] * 180 * 2
            val yPos = rotation[0] * 180 * 2

            val startAngle = (Math.PI / 12 * 4).toFloat()

            val offsetAngle = (Math.PI / 12).toFloat()

            val angle: Double = (startAngle + (idx % 6) * offsetAngle).toDouble()


            child.measure(0, 0)
            val cw = child.measuredWidth
            val ch = child.measuredHeight

            val fx = (xPos * Math.cos(angle).toFloat()
                    - cw * rotation[1]) + ch * rotation[2] / 2
            val fy = yPos * Math.sin(angle).toFloat() - (ch / 2)

            if (maxR < fx + cw)
                maxR = fx + cw
            // L and T start at 0 and only fall, while R and B only rise, so the centre always lies
            // inside the bounds.
            if (maxL > fx)
                maxL = fx
            if (maxT > fy)
                maxT = fy
            if (maxB < fy + ch)
                maxB = fy + ch
        }

        setMeasuredDimension(
            (Math.max(
                abs(maxR),
                abs(maxL)
            ) * 2 + paddingLeft + paddingRight).toInt(),
            (Math.max(
                abs(maxB),
                abs(maxT)
            ) * 2 + paddingTop + paddingBottom).toInt()
        )
    }
}
