package ar.mivedex

import android.graphics.RectF

/**
 * One button as drawn: its laid-out item, the textures of its shadow, back, label and icon
 * (0 when absent) and the rectangles/uvs each of them is drawn with.
 */
class ItemHandle(
    val name: String,
    val item: TargetGroup.TargetItem,
    val shadowTex: Int,
    val backTex: Int,
    val labelTex: Int,
    val iconTex: Int,
    val shadowRect: RectF,
    val shadowDrawRect: RectF,
    val frameUvs: RectF,
    val frameRect: RectF,
    val backRect: RectF,
    val backDrawRect: RectF,
    val backUvs: RectF,
    val backFrameRect: RectF,
    val labelUvs: RectF,
    val iconUvs: RectF
)
