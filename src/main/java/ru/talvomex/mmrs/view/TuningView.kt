/*
 * Draws a ring-shaped dial where a finger goes down and tunes one entry of values by circling
 * around that point. A move from inside the inner radius to outside picks a sector by direction,
 * and each sector stands for one index of values. After that, each move adds the signed angle
 * turned about the down point to totalDelta, counted in full turns. The selected entry becomes its
 * value at touch down plus totalDelta times ten to the power values[0], and onValuesChanged is
 * called.
 */
package ru.talvomex.mmrs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import geometry.distance
import geometry.minus
import ru.talvomex.mmrs.vibrate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

class TuningView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {
	/**
	 * Moved to each touch-down point; nothing is drawn while it is null.
	 */
	private var center: PointF? = PointF(250f, 250f)
	var selectedIndex: Int? = null
	/**
	 * Radius of the hole and of the circle a drag must leave to pick a sector; the outer radius is
	 * three times this.
	 */
	val minRadius = 50f
	private val backgroundPaint = Paint()
	private val highlightPaint = Paint()
	private val textPaint = Paint()
	private val compensation = 0f
	
	private var downPoint: PointF? = null
	private var lastPoint: PointF? = null
	private var currentPoint: PointF? = null
	private var anchorPoint: PointF? = null
	/**
	 * Signed rotation since touch down, in full turns: 0.25 is a quarter turn.
	 */
	private var totalDelta = 0f
	private var totalDegrees = 0f
	/**
	 * A vibration marks every eighth of a turn.
	 */
	val vibroStep = 0.125f
	
	var onValuesChanged: ((TuningView) -> Unit)? = null
	
	var onStarsChange: ((Float, Boolean) -> Unit)? = null
	
	
	/**
	 * values[0] is the power of ten that scales changes to the others, and the sector count equals
	 * the list size.
	 */
	val values = arrayListOf(-3f, 0.003f, 0f, 1f)
	/**
	 * Snapshot taken at touch down; each move sets the selected entry from it, not from its last
	 * value.
	 */
	val downValues = arrayListOf(0f)

	
	var interactable = true
	
	init {
		backgroundPaint.color = Color.parseColor("#80000000")
		backgroundPaint.isAntiAlias = true

		highlightPaint.color = Color.parseColor("#80ff0000")
		highlightPaint.isAntiAlias = true


		textPaint.textSize = 28f
		textPaint.textAlign = Paint.Align.CENTER
		textPaint.color = Color.parseColor("#ffffff")
	}
	
	private val outerPath = Path()
	private val innerPath = Path()
	private val arcPath = Path()
	private val textBounds = Rect()
	
	override fun onDraw(canvas: Canvas) {
		val cent = center?: return
		val inRadius = minRadius
		val outRadius = inRadius * 3f
		
		outerPath.reset()
		innerPath.reset()
		outerPath.addCircle(cent.x, cent.y, outRadius, Path.Direction.CW)
		innerPath.addCircle(cent.x, cent.y, inRadius, Path.Direction.CW)
		
		if(selectedIndex != null) {
			// The sector for index i is one step wide and centered on angle (i - 1) * step, the
			// direction that selects it: with 4 values, index 1 is centered to the right and index
			// 0 points up.
			val stepSize = 2 * PI.toFloat()/ values.size
			val valueIndex = selectedIndex!!
			val startAngle = (valueIndex - 1) * stepSize - stepSize / 2
			
			var justification: String = ""
			
			if(values[0] < 0) {
				justification = "."
			}
			
			
			// With values[0] = -3 the length is 6 and the format starts "%.6f", six decimals; at 0
			// or more it becomes a width, such as "%3f".
			val length = (abs(values[0]) + 3).toInt()
			
			val text = ("%" + justification + length + "f\n(" + (100 * totalDelta).toInt() + "%%) i:" + valueIndex)
				.format(values[valueIndex])
			
			val x = cent.x
			val y = cent.y - inRadius * 4
			
			textPaint.getTextBounds(text, 0, text.length, textBounds)
			val cornerRadius = 15f
			val textY = textBounds.height() / 2 + y
			// Dark box 15 px beyond the text bounds, centered four inner radii above the center.
			canvas.drawRect(textBounds.left + x - cornerRadius - textBounds.width()/2,
				textBounds.top + textY - cornerRadius,
				textBounds.right + x + cornerRadius - textBounds.width()/2,
				textBounds.bottom + textY + cornerRadius,
				backgroundPaint)
			
			canvas.drawText(text, x, textY, textPaint)
			
			arcPath.reset()
			// Traces the inner arc, a line out to the outer radius, the outer arc swept back and a
			// line in; radians become the degrees that addArc takes.
			arcPath.addArc(cent.x - inRadius, cent.y - inRadius, cent.x + inRadius, cent.y + inRadius,
				startAngle * 180.0f / 3.1415927f, stepSize * 180.0f / 3.1415927f)
			
			val iX = cos(startAngle + stepSize) * inRadius - sin(startAngle + stepSize) * compensation
			val iY = cos(startAngle + stepSize) * compensation + sin(startAngle + stepSize) * inRadius
			
			arcPath.lineTo(cent.x + 3f * iX, cent.y + 3f * iY)
			
			arcPath.addArc(cent.x - outRadius, cent.y - outRadius, cent.x + outRadius, cent.y + outRadius,
				(startAngle + stepSize) * 180.0f / 3.1415927f, -stepSize * 180.0f / 3.1415927f)
			
			val iXn = cos(startAngle) * inRadius - sin(startAngle) * compensation
			val iYn = cos(startAngle) * compensation + sin(startAngle) * inRadius
			
			arcPath.lineTo(cent.x + iXn, cent.y + iYn)
			
			canvas.drawPath(arcPath, highlightPaint)
			
			if(anchorPoint != null) {
				canvas.drawLine(cent.x, cent.y, anchorPoint!!.x, anchorPoint!!.y, highlightPaint)
			}
		}
		
		
		// Only the ring between the radii stays drawable, so the filled circle shows as a ring;
		// the label and highlight come first and are not clipped. clipOutPath exists from API 26,
		// and the DIFFERENCE op serves older releases.
		canvas.clipPath(outerPath)
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			canvas.clipOutPath(innerPath)
		} else {
			canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
		}
		
		canvas.drawCircle(cent.x, cent.y, outRadius, backgroundPaint)
	}
	

	
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		if (!interactable) return super.onTouchEvent(event)
		
		if(event == null) return false
		val adjUp = event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP ||
			event.action == MotionEvent.ACTION_CANCEL
		
		val adjDown = event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_POINTER_DOWN
		val adjMove = event.action == MotionEvent.ACTION_MOVE
		
		val fetchingValues = values
		
		if(adjDown) {
			// A new touch recenters the dial, clears the selection and snapshots values.
			downPoint = PointF(event.x, event.y)
			lastPoint = PointF(event.x, event.y)
			currentPoint = PointF(event.x, event.y)
			center = PointF(event.x, event.y)
			anchorPoint = null
			selectedIndex = null
			this.downValues.clear()
			this.downValues.addAll(this.values)
			totalDelta = 0f
			totalDegrees = 0f
		} else if (adjUp) {
			// Selection and anchor stay set, so the sector stays highlighted until the next touch.
			downPoint = null
			lastPoint = null
		} else if (adjMove) {
			// lastPoint takes the new position, and currentPoint the one before it.
			val buffLast = lastPoint?.x?: event.x
			val buffCurr = lastPoint?.y?: event.y
			
			lastPoint?.set(event.x, event.y)
			currentPoint?.set(buffLast, buffCurr)
			
			
			val downP = downPoint
			val lastP = lastPoint
			val currP = currentPoint
			
			if (downP != null && lastP != null && currP != null) {
				val lastP0 = anchorPoint
				
				val distLast = lastP.distance(downP)
				val distCurr = currP.distance(downP)
				
				if (lastP0 == null) {
					// leaving the inner circle picks the sector to tune
					if (distLast > minRadius && distCurr <= minRadius) {
						val anchor = PointF(lastP.x, lastP.y)
						anchorPoint = anchor
						
						context.vibrate(50)
						
						val v1 = anchor - downP
						
						var rad = atan2(v1.y, v1.x)
						if (rad < 0) {
							rad += 2 * PI.toFloat()
						}
						
						val angleDegrees = rad/ (2 * PI.toFloat())
						
						// Rounds the direction to a sector; screen y grows downward, so with 4
						// values right gives 1, down 2, left 3, and up wraps from 4 to 0.
						selectedIndex = 1 + ((round(angleDegrees * fetchingValues.size).toInt() % fetchingValues.size).coerceIn(0, fetchingValues.size - 1))
						selectedIndex = selectedIndex!! % fetchingValues.size
					}
				} else {
					if(selectedIndex != null) {
						val startAngle = (lastP - downP)
						val currAngle = (currP - downP)
						
						val checkIndex = selectedIndex!!
						
						val dot = startAngle.x * currAngle.x + startAngle.y * currAngle.y
						
						val lenL1 = sqrt(startAngle.x * startAngle.x + startAngle.y * startAngle.y)
						val lenL2 = sqrt(currAngle.x * currAngle.x + currAngle.y * currAngle.y)
						val lenL12 = lenL1 * lenL2
						// The angle between the vectors to the new and previous positions comes
						// from the dot product; the ratio is clamped so rounding cannot leave
						// acos's domain, and a zero-length vector counts as no turn.
						val phi: Float = if (lenL12 == 0f) {
							0.0f
						} else {
							val key = dot/lenL12
							acos(max(-1.0f, min(1.0f, key)))
						}
						
						val signed = startAngle.x * currAngle.y - startAngle.y * currAngle.x > 0
						val rawAngleRad = phi * if (signed) -1.0f else 1.0f
						val deltaDegrees = 180.0f * rawAngleRad / 3.1415927f
						totalDegrees += deltaDegrees
						
						val deltaRaw = rawAngleRad / (2 * PI.toFloat())
						// Eighth-turn buckets before and after this move; a change, as from 0.12
						// to 0.13 turns, means a mark was crossed.
						val vibroPoint1 = (abs(totalDelta) / vibroStep).toInt()
						val vibroPoint2 = (abs(totalDelta + deltaRaw) / vibroStep).toInt()
						
						totalDelta += deltaRaw
						
						Log.w("CameraAR-tv", "vobro: $vibroPoint1, $vibroPoint2, deg: ${totalDegrees}°($deltaDegrees) rawDeltaBuffer: $totalDelta, v1: $startAngle, v2: $currAngle, angleRad: $rawAngleRad, deltaRaw: $deltaRaw")
						
						if(vibroPoint1 != vibroPoint2) {
							context.vibrate(40)
						}
						
						// the first value is the power of ten used to scale the others
						val basePow = if (checkIndex == 0) {
							0f
						} else {
							values.firstOrNull() ?: 0f
						}
						
						val base = 10f.pow(basePow)
						
						// Example: with values[0] = -3, a quarter turn on index 1 adds 0.001 *
						// 0.25 = 0.00025 to its down value; on index 0 the base is 1, so the
						// exponent moves by 0.25.
						val offset = base * this.totalDelta
						values[checkIndex] = this.downValues[checkIndex].toFloat() + offset
						
						onValuesChanged?.invoke(this)
					}
				}
			}
		}
		
		invalidate()
		
		return true
	}
}
