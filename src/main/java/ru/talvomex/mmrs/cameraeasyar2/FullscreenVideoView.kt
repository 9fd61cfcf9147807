/*
 * Measures itself to the size its parent offers, ignoring the video's own size, so the layout
 * params set by the activity decide its shape.
 */
package ru.talvomex.mmrs.cameraeasyar2

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class FullscreenVideoView(
	context: Context,
	attrs: AttributeSet
) : VideoView(context, attrs) {
	override fun onMeasure(
		widthMeasureSpec: Int,
		heightMeasureSpec: Int
	) {
		val width = getDefaultSize(0, widthMeasureSpec)
		val height = getDefaultSize(0, heightMeasureSpec)
		setMeasuredDimension(width, height)
	}
}
