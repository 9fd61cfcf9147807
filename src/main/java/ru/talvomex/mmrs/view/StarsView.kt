/*
 * Draws a row of star bitmaps as a rating bar and, when enabled, lets a touch set the rating. The
 * constructor reads every setting from XML attributes. onMeasure sizes the view from the full-star
 * bitmap, the slot count ceil(valueMax), the spacing and the aspect ratio. onDraw lays the stars
 * out by scaleMode and fills them up to value, splitting one star when the value is fractional.
 * onTouchEvent maps the touch x to a value, stores it, reports it through onStarsChange and
 * redraws; starRect and srcRect are shared by every draw.
 */
package ru.talvomex.mmrs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.core.content.res.getDrawableOrThrow
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.vibrate
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class StarsView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet)
{
	/**
	 * Gets the reported value, stepped to a whole star when roundValue is set, and whether the
	 * event ended the gesture (up, pointer up or cancel).
	 */
	var onStarsChange: ((Float, Boolean) -> Unit)? = null
	val valuePaint = Paint()
	val emptyPaint = Paint()
	/**
	 * Required: reading throws if the attribute is missing, and the cast fails if the drawable is
	 * not a bitmap. Its bitmap size drives measuring and the crop of split stars.
	 */
	val fullStar: BitmapDrawable
	/**
	 * Null when the attribute is absent or not a bitmap drawable; unfilled stars are then not
	 * drawn.
	 */
	val emptyStar: BitmapDrawable?
	var value = 0f
	var minValue: Float = 0f
	/**
	 * The number of star slots is ceil(valueMax), so 4.5 gives 5 slots.
	 */
	var valueMax: Float = 5f
	var scaleMode = StarViewScale.MATCH_VALUE
	var spacing: Float = 0f
	/**
	 * Share of leftover vertical space placed above the stars, so 0.5 centers them; used by
	 * MATCH_VALUE and by MATCH_CONTAINER when the width limits the stars.
	 */
	var verticalGravity = 0.5f
	/**
	 * Used only by MATCH_VALUE to place the row horizontally.
	 */
	var horizontalGravity = 0.5f
	var roundValue = true
	var aspectRatio = 1f
	private val touchable: Boolean
	
	val starRect = RectF(0f, 0f, 0f, 0f)
	val srcRect = Rect(0, 0, 0, 0)
	
	/**
	 * Rounds up to a whole star, then clamps: value 2.3 in the range 0..5 gives 3, and 7 gives 5.
	 */
	fun getSteppedValue(): Int {
		return max(minValue, min(valueMax, ceil(value))).toInt()
	}
	
	init {
		val styledAttr = context
			.obtainStyledAttributes(attributeSet, R.styleable.StarsView)
		
		
		fullStar = styledAttr.getDrawableOrThrow(
			R.styleable.StarsView_starValue
		) as BitmapDrawable
		
		fullStar.bitmap?.let {
			// The height is floored at 1 so an empty bitmap cannot divide by zero.
			val aspect = it.width / it.height.toFloat().coerceAtLeast(1f)
			if (aspect != 0f) aspectRatio = aspect
		}
		
		emptyStar = styledAttr.getDrawable(
			R.styleable.StarsView_starEmpty
		) as? BitmapDrawable
		
		
		value = styledAttr.getFloat(R.styleable.StarsView_starsValue, value)
		minValue = styledAttr.getFloat(R.styleable.StarsView_starsMinValue, minValue)
		valueMax = styledAttr.getFloat(R.styleable.StarsView_starsMaxValue, valueMax)
		
		spacing = styledAttr.getDimension(R.styleable.StarsView_starsSpacing, spacing)
		
		roundValue = styledAttr.getBoolean(R.styleable.StarsView_starsRoundValue, true)
		styledAttr.getBoolean(R.styleable.StarsView_starsEnabled, true)
		
		scaleMode = StarViewScale.valueOfInt(
			styledAttr.getInt(R.styleable.StarsView_starScaling, 0)
		)

		verticalGravity = styledAttr.getFloat(R.styleable.StarsView_starVerticalGravity, verticalGravity)
		horizontalGravity = styledAttr.getFloat(R.styleable.StarsView_starHorizontalGravity, horizontalGravity)
		
		touchable = styledAttr.getBoolean(R.styleable.StarsView_starsAreTouchable, false)
		
		styledAttr.recycle()
		
		valuePaint.isAntiAlias = true
		emptyPaint.isAntiAlias = true
	}
	
	
	override fun onDraw(canvas: Canvas) {
		val containerW = width
		val containerH = height
		val offsetW = paddingLeft + paddingRight
		val offsetH = paddingBottom + paddingTop
		
		val mWdth = fullStar.bitmap.width
		val mHght = fullStar.bitmap.height
		
		// position of the first star
		var w = (paddingLeft).toFloat()
		var h = (paddingTop).toFloat()
		
		// size of a single star
		var starW: Float
		var starH: Float
		var space = spacing
		val spaceOffset: Float
		
		
		when (scaleMode) {
			StarViewScale.MATCH_VALUE -> {
				val availableW = (containerW - offsetW).toFloat()
				// Star width is the padded width minus the gaps, shared by the slots, then shrunk
				// to fit the height. Example: width 500, no padding, 5 slots, spacing 10 and ratio
				// 1 give (500 - 40) / 5 = 92; with height 80 that is too tall, so stars become 80
				// by 80 and w = (500 - 440) * 0.5 = 30.
				starW = ((availableW - max(0, ceil(valueMax).toInt() - 1) * space)
					/ max(1, ceil(valueMax).toInt()))
				
				starH = starW / aspectRatio
				if (starH > containerH - offsetH) {
					starW = (containerH - offsetH) * aspectRatio
				}
				
				starH = starW / aspectRatio
				
				
				h = (containerH - offsetH - starH) * verticalGravity + paddingTop
				w = (availableW - (max(0, ceil(valueMax).toInt()) * starW
						+ max(0, ceil(valueMax).toInt() - 1) * space)) * horizontalGravity + paddingLeft
				spaceOffset = 1f
			}
			
			StarViewScale.MATCH_CONTAINER -> {
				// Stars take the full padded height, or less if the width cannot hold them, and
				// the gaps stretch to fill the width; spacing is floored at 1 because spaceOffset
				// divides by it.
				space = spacing.coerceAtLeast(1f)
				starH = (containerH - offsetH).toFloat()
				val availableW = (containerW - offsetW).toFloat()
				
				if (starH * aspectRatio > availableW) {
					val targetH = availableW / aspectRatio
					h = (starH - targetH) * verticalGravity
					starH = targetH
				}
				
				starW = aspectRatio * starH
				
				// Makes space * spaceOffset equal the leftover width per gap. Example: width 500,
				// height 80, ratio 1 and 5 slots give 80 px stars, 100 px left over, and 25 px
				// between stars.
				spaceOffset = (availableW - max(0, ceil(valueMax).toInt()) * starW) /
						max(1, ceil(valueMax).toInt() - 1) / space
			}
			
			StarViewScale.MATCH_CONTAINER_FIXED_SIZE -> {
				starH = (containerH - offsetH).toFloat()
				val availableW = (containerW - offsetW).toFloat()
				
				// Stars take the full height and an equal share of the width after the gaps, so
				// the bitmap ratio is not kept; the width is floored at 0 when the gaps alone are
				// wider than the view.
				starW = max(
					0f, (availableW - max(0, ceil(valueMax).toInt() - 1) * space) /
						(max(1, ceil(valueMax).toInt()))
				)
				
				
				spaceOffset =
					if ((max(0, ceil(valueMax).toInt() - 1) * space) > (availableW)) {
						availableW / max(1, ceil(valueMax).toInt() - 1)
					} else {
						1f
					}
				
			}
			
			else -> {
				// Any other mode gives zero-size stars, so nothing visible is drawn.
				starW = 0f
				starH = 0f
				spaceOffset = 1f
			}
		}
		
		
		val range = 0..<ceil(valueMax).toInt()
		var resultValue = value
		// With rounding, a value of 2.3 draws as 3 full stars and never as a split star.
		if (roundValue) {
			resultValue = ceil(value)
		}
		
		
		for (pos in range) {
			val left = if (pos > 0) (space * spaceOffset + starW) * pos + w else w
			val top = h
			val right = left + starW
			val bottom = top + starH
			
			starRect.set(left, top, right, bottom)
			
			val aside = emptyPaint
			val drawable = emptyStar
			
			val main = valuePaint
			
			// A fractional value splits its star. With value 2.3, star 2 shows the left 0.3 of the
			// full bitmap over the left 0.3 of its rect, then the matching right part of the empty
			// bitmap over the rest; srcRect.top stays at its initial 0.
			if (pos < resultValue && resultValue < pos + 1) {
				val scaleFraction = resultValue - pos
				val fullWidth = starRect.right - starRect.left
				
				starRect.right = fullWidth * scaleFraction + starRect.left
				srcRect.bottom = mHght
				srcRect.left = 0
				srcRect.right = (mWdth * scaleFraction).toInt()
				
				canvas.drawBitmap(fullStar.bitmap, srcRect, starRect, main)
				
				starRect.left = starRect.right
				starRect.right = fullWidth * (1f - scaleFraction) + starRect.left
				
				srcRect.left = srcRect.right
				srcRect.right = mWdth
				drawable?.bitmap?.let {
					canvas.drawBitmap(it, srcRect, starRect, aside)
				}
			} else if (pos < resultValue.toInt()) {
				canvas.drawBitmap(fullStar.bitmap, null, starRect, main)
				
			} else {
				drawable?.bitmap?.let {
					canvas.drawBitmap(it, null, starRect, aside)
				}
			}
		}
	}
	
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val widthMode = MeasureSpec.getMode(widthMeasureSpec)
		var widthSize = MeasureSpec.getSize(widthMeasureSpec)
		val heightMode = MeasureSpec.getMode(heightMeasureSpec)
		var heightSize = MeasureSpec.getSize(heightMeasureSpec)
		
		val hPadding = paddingLeft + paddingRight
		val vPadding = paddingTop + paddingBottom
		val mWdth = fullStar.bitmap.width
		val mHght = fullStar.bitmap.height
		val layoutW = layoutParams.width
		val layoutH = layoutParams.height
		
		val aRto = aspectRatio
		val spacingDp = spacing
		val maxStars = ceil(valueMax).toInt()
		
		when (widthMode) {
			MeasureSpec.UNSPECIFIED -> { // ignore width and apply height
				when (heightMode) {
					MeasureSpec.UNSPECIFIED -> {
						// Nothing constrains the view, so each star takes its bitmap size: 5 stars
						// 40 px wide with spacing 10 and no padding give a width of 240.
						widthSize = (hPadding + max(
							0,
							maxStars
						) * mWdth + max(0, maxStars - 1) * spacingDp).toInt()
						heightSize = vPadding + mHght
					}
					
					
					MeasureSpec.AT_MOST, MeasureSpec.EXACTLY -> {
						// Width follows the height: height 60, no padding, ratio 1, 5 stars and
						// spacing 10 give 5 * 60 + 40 = 340.
						widthSize =
							((heightSize - vPadding) * aRto * max(0, maxStars) + max(
								0,
								maxStars - 1
							) * spacingDp + hPadding).toInt()
					}
					
					else -> {
						widthSize = 0
						heightSize = 0
					}
				}
				
			}
			
			MeasureSpec.AT_MOST -> {
				when (heightMode) {
					MeasureSpec.EXACTLY -> {
						// Only a wrap-content width shrinks to the stars; otherwise the limit is
						// kept.
						if (layoutW == LayoutParams.WRAP_CONTENT) {
							val starsWidth =
								(heightSize - vPadding) * aRto * max(0, maxStars)
							
							widthSize = min(
								(starsWidth + max(0, maxStars - 1) * spacingDp).toInt(), widthSize
							)
						}
					}
					
					MeasureSpec.UNSPECIFIED -> {
						// Free height, as in a vertical scroll: the natural width within the limit,
						// and the height that follows it.
						widthSize = min((hPadding + max(0, maxStars) * mWdth + max(0, maxStars - 1) * spacingDp).toInt(), widthSize)
						heightSize = ((widthSize - hPadding - max(0, maxStars - 1) * spacingDp) / max(1, maxStars) / aRto).toInt() + vPadding
					}
					
					MeasureSpec.AT_MOST -> {
						// The layout params pick the rule, and any pair other than the four wrap
						// and match combinations measures 0 by 0.
						if (layoutW == LayoutParams.WRAP_CONTENT
							&& layoutH == LayoutParams.WRAP_CONTENT
						) {
							widthSize =
								(max(
									0,
									maxStars
								) * mWdth + max(0, maxStars - 1) * spacingDp).toInt()
							heightSize = vPadding + mHght
						} else if (layoutW == LayoutParams.WRAP_CONTENT
							&& layoutH == LayoutParams.MATCH_PARENT
						) {
							widthSize = min(
								(((heightSize - vPadding) * aRto) * max(
									0,
									maxStars
								) + max(0, maxStars - 1) * spacingDp).toInt(), widthSize
							)
						} else if (layoutW == LayoutParams.MATCH_PARENT
							&& layoutH == LayoutParams.WRAP_CONTENT
						) {
							heightSize = min(
								heightSize,
								(((widthSize - hPadding -
										max(0, maxStars - 1) * spacingDp) / max(1, maxStars)) /
										aRto).toInt()
							)
						} else if (layoutW == LayoutParams.MATCH_PARENT &&
							layoutH == LayoutParams.MATCH_PARENT
						) {
							// keep the given sizes
						} else {
							widthSize = 0
							heightSize = 0
						}
					}
					
					else -> {
						widthSize = 0
						heightSize = 0
					}
				}
				
			}
			
			MeasureSpec.EXACTLY -> {
				// height follows the given width
				when (heightMode) {
					MeasureSpec.UNSPECIFIED -> {
						// Example: width 500, no padding, 5 stars, spacing 10 and ratio 1 give
						// (500 - 40) / 5 = 92.
						heightSize = ((widthSize - hPadding
								- max(0, maxStars - 1) * spacingDp) / max(1, maxStars) / aRto).toInt()
					}
					
					MeasureSpec.AT_MOST -> {
						if (layoutH == LayoutParams.WRAP_CONTENT) {
							heightSize = min(
								heightSize,
								(((widthSize - hPadding -
										max(0, maxStars - 1) * spacingDp) / max(1, maxStars)) /
										aRto).toInt() + vPadding
							)
						}
					}
					
					MeasureSpec.EXACTLY -> {
						// keep the given sizes
					}
					
					else -> {
						heightSize = 0
					}
				}
				
			}
			
			else -> {
				widthSize = 0
				heightSize = 0
			}
		}
		
		
		
		
		
		setMeasuredDimension(widthSize, heightSize)
	}
	
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		// When touch is off, events fall to the default View handling.
		if(!touchable) {
			return super.onTouchEvent(event)
		}
		
		if (event == null) return false
		
		// Pixels per drawn star, floored at 1 to avoid dividing by zero. Example: width 500 and
		// 5 stars give 100 px, so a touch at x 230 gives 2.3.
		val min = width / max(1f, ceil(valueMax))
		val virtVal = event.x / min
		val proposeNewValue = max(minValue,min(valueMax, ceil(virtVal))).toInt()
		val currentValue = ceil(value).toInt()
		
		// The stored value is the raw clamped position; the draw rounds it, and the report uses
		// getSteppedValue.
		value = max(minValue,min(valueMax, virtVal))
		
		val adjUp = event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP ||
			event.action == MotionEvent.ACTION_CANCEL
		
		val finalValue = if (roundValue) {
			getSteppedValue()
		} else {
			value
		}
		
		// Moving into another whole star vibrates once.
		if (currentValue != proposeNewValue) {
			context.vibrate(50)
		}
		
		
		// Every event, moves included, reports a value; the flag is true only when the gesture
		// ends.
		onStarsChange?.invoke(finalValue.toFloat(), adjUp)
		
		invalidate()
		
		// Returning true keeps the gesture, so the following move and up events arrive here.
		return true
	}
}
