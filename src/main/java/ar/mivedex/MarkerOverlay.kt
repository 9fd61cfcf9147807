/*
 * Adds an edit button to the marker's media item when the time window is open, then lays out every
 * button of the marker in marker units and registers a renderer that draws them. The edit button's
 * link is stored in MiveDexRenderer.registry together with a callback that runs later and reads
 * the renderer field at that time. Layout runs in order: one sample line is measured to get the
 * font height and a text-to-marker scale, and each sub target is sized as a text button or an
 * icon. Items are then grouped into frames by location, wrapped into rows and aligned, and each
 * frame is moved around the marker before the clip, padding, icon and text rectangles are derived.
 * Finally a renderer receives the group and is added to the controller's list of video renderers.
 */
package ar.mivedex

import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import app.camera.isTimeWindowOpen
import app.camera.hasYValue
import app.camera.hasVideoMarker
import ru.talvomex.mmrs.loadBitmapDrawable
import ru.talvomex.mmrs.imageSize
import ru.talvomex.mmrs.saveIntVar
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import app.activation.AppConstants
import app.camera.MarkerConfigurator
import fonts.FontLoader
import api.model.ButtonModelBase
import api.model.IndexModel
import android.app.Activity
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.text.Layout
import android.util.DisplayMetrics
import cn.garretix.sdk.IGarreTixController
import java.io.File
import kotlin.math.max

/**
 * Lays out the buttons of a marker and registers a [MiveDexRenderer] that draws them.
 *
 * @see MiveDexRenderer
 */
open class MarkerOverlay(
    @JvmField val index: Int,
    @JvmField val arController: IGarreTixController,
    @JvmField val config: IndexModel
) {
    /**
     * Stays null until build() gets to its end. The edit-button callback reads it only when it
     * runs, so if build returned early the callback still saves the value but does not open the
     * setup.
     */
    @JvmField
    var renderer: MiveDexRenderer? = null

    /**
     * Builds the overlay for the marker linked to the video on the tracked quad.
     */
    open fun build() {
        // Without a current activity nothing is registered or laid out.
        val activity = MyApp.currentActivity?.get() as Activity? ?: return
        val metrics: DisplayMetrics = activity.resources.displayMetrics ?: return

        // Only the edit-button injection depends on this check; the layout below runs either way.
        if (isTimeWindowOpen(config, config.hasYValue(), config.hasVideoMarker()))
            // getOrNull skips an index outside arMap, and the media table is indexed by the marker
            // id rather than by index.
            config.arMap?.getOrNull(index)?.markerId?.let { markerId ->
                config.mediaTable?.getOrNull(markerId)?.let { mediaItem ->
                    ButtonModelBase().let { button ->
                        button.image = "system:edit_button"
                        // The name becomes "20", and a positive numeric name sends the button to
                        // the icon-only branch below, where it is sized at 20 percent of the
                        // marker width.
                        button.size = 20
                        button.name = button.size.toString()
                        // This location has its own frame, which is placed right of the marker and
                        // level with its top edge.
                        button.location = LabelDefaults.directionRightTopKey

                        val linkKey = config.meta.id.getIntPartOfQR()
                        // For example, an integer part of 42 and index 3 give the link
                        // "system:42_3", which ties the registry entry to this overlay.
                        val link = "system:" + linkKey + "_" + index
                        button.link = link

                        // Obtained with the same call as linkKey; this is the value the callback
                        // saves.
                        val orderId = config.meta.id.getIntPartOfQR()
                        // The lambda runs later, when the link is used, and captures config, index
                        // and this overlay.
                        MiveDexRenderer.registry.put(link) {
                            // store the value under the editor key
                            val idKey = AppConstants.editorKeyPrefix + linkKey
                            // Saved before the activity check, so the value is stored even when
                            // the current activity is not a CameraActivity.
                            idKey.saveIntVar(orderId)
                            val activity = MyApp.currentActivity?.get() as? CameraActivity
                            // Leaves only the callback, not build().
                            if ( activity == null ) return@put

                            // A renderer without markerNameMd5 skips both the config reset and the
                            // trigger.
                            renderer?.markerNameMd5?.let { markerNameMd5 ->

                                // clear the closed flag so the trigger below opens the setup again
                                MarkerConfigurator.saveConfig(markerNameMd5, isClosed = false)

                                // open the marker setup
                                activity.triggerController.trigger(config, markerNameMd5)
                            }
                        }

                        when {
                            // A null or empty array is replaced by an array holding only the edit
                            // button.
                            mediaItem.buttons.isNullOrEmpty() -> {
                                mediaItem.buttons = arrayOf(button)
                            }

                            // Buttons are matched by image, so building again does not add a
                            // second edit button.
                            mediaItem.buttons?.find { it.image == button.image } == null -> {
                                // The array has a fixed size, so it is copied to a mutable list,
                                // the button is appended, and the list is converted back to an
                                // array that replaces the old one.
                                mediaItem.buttons?.let { buttons ->
                                    buttons.toMutableList()
                                }.also { buttonList ->
                                    buttonList?.add(button)
                                }.also { buttonList ->
                                    mediaItem.buttons = buttonList?.toTypedArray()
                                }
                            }
                        }
                    }
                }
            }

        val target = TargetInfo(config, index)
        // With no sub targets the method returns before a renderer exists.
        if (target.subTargets.isEmpty()) return

        val typeface = FontLoader.getFont(activity, R.font.custom) ?: return
        // apply sets the typeface on the object that defaultStyle returns and yields that same
        // object.
        val style = LabelDefaults.defaultStyle.apply {
            this.typeface = typeface
        }
        val defaults = LabelDefaults(target)
        val imageSize = target.imageSize

        val group = TargetGroup().also { g1 ->
            g1.items = ArrayList()
            g1.labelMaxWidth = 1000
        }

        // height of one line of the sample text
        val lineHeight = floatArrayOf(0f)
        // The one-element array works as an out parameter: measure writes the line height of the
        // sample text into it.
        val measure = TextMeasure(style.text)
        measure.typeface = style.typeface
        val textSize = style.textSize
        measure.textSize = textSize
        val textColor = style.color
        measure.textColor = textColor
        measure.outLineHeight = lineHeight
        measure.measure(metrics)
        val fontHeight = lineHeight[0]

        val paddingTop = style.paddingY
        val paddingBottom = style.paddingY
        val markerWidth = imageSize.x.toFloat()
        // scale from text units to marker units
        val textScale = style.scale * 1.0f * markerWidth / (((paddingTop + paddingBottom) / 100.0f + 1.0f) * fontHeight)
        // One text line in marker units; with the numbers above, 6.67 * 50 ≈ 333.
        val scaledLineHeight = textScale * fontHeight
        val spacingXPercent = style.spacingX
        // Spacings are percentages of the scaled line height, so they are in marker units like the
        // item bounds.
        val spacingX = scaledLineHeight * spacingXPercent / 100.0f
        val spacingY = scaledLineHeight * style.spacingY / 100.0f
        val paddingLeft = style.paddingX
        val paddingRight = style.paddingX
        val paddingH = paddingLeft + paddingRight
        // maximal text width
        group.labelMaxWidth = (markerWidth * (1.0f / textScale) - fontHeight * paddingH / 100.0f - fontHeight * 2.0f * style.marginX / 100.0f).toInt()

        target.subTargets.forEach { item ->
            val tex = floatArrayOf(0f, 0f, 1f, 1f)
            val vertex = floatArrayOf(0f, 0f, 1f, 1f)
            val name = item.name ?: ""
            val image = item.image ?: ""
            // A name that is not a number counts as 0, which makes it a text label.
            val sizePercent = name.toFloatOrNull() ?: 0f

            var size: PointF
            when {
                // text button with an optional icon
                !(sizePercent > 0f) && name.isNotEmpty() || image.isEmpty() -> {
                    val text = item.name ?: ""
                    val textLineHeight = floatArrayOf(0f)
                    val textBounds = Point(0, 0)
                    val maxWidth = group.labelMaxWidth
                    val location = item.location
                    // Index 0, 1 and 2 pick ALIGN_NORMAL, ALIGN_OPPOSITE and ALIGN_CENTER from
                    // Layout.Alignment, so right locations use the opposite alignment and all
                    // others except left are centered.
                    val alignment = if (location == LabelDefaults.directionLeft) 0
                    else if (location == LabelDefaults.directionRight || location == LabelDefaults.directionRightTopKey) 1
                    else 2
                    val textMeasure = TextMeasure(text)
                    textMeasure.maxWidth = maxWidth
                    textMeasure.alignment = Layout.Alignment.values()[alignment]
                    textMeasure.typeface = style.typeface
                    textMeasure.textSize = textSize
                    textMeasure.textColor = textColor
                    textMeasure.outLineHeight = textLineHeight
                    textMeasure.outSize = textBounds
                    // Fills textBounds with the wrapped text size in text units.
                    textMeasure.measure(metrics)
                    size = PointF(0f, 0f)

                    val iconPath = item.image ?: ""
                    // "system:" icons are loaded as bitmaps and other paths resolve against the
                    // target directory; a missing bitmap gives a 0x0 size.
                    val iconSize: Point = if (iconPath.startsWith("system:")) {
                        val bitmap = loadBitmapDrawable(iconPath, true)?.bitmap
                        Point(bitmap?.width ?: 0, bitmap?.height ?: 0)
                    } else {
                        File(defaults.target.dirPath, iconPath).imageSize()
                    }

                    val iconWidth: Float
                    val iconGap: Float
                    val iconHeight: Float
                    // The icon is scaled to one font line with its aspect kept: a 64x32 icon
                    // becomes 2 * fontHeight wide. A zero width means no icon and no gap.
                    if (iconSize.x > 0) {
                        iconWidth = iconSize.x.toFloat() / iconSize.y * fontHeight
                        iconGap = style.iconSpacing / 100.0f * fontHeight
                        iconHeight = fontHeight
                    } else {
                        iconWidth = 0f
                        iconGap = 0f
                        iconHeight = 0f
                    }

                    // Half of the marker width in text units after subtracting three horizontal
                    // spacings. With the numbers above and spacingX 10: (60 - 15) / 2 = 22.5.
                    val minWidth = (imageSize.x / textScale - spacingXPercent / 100.0f * fontHeight * 3.0f) / 2.0f
                    val contentWidth = textBounds.x + (paddingLeft / 100.0f * fontHeight + paddingRight / 100.0f * fontHeight) + iconWidth + iconGap
                    val width = max(minWidth, contentWidth)
                    // The left padding's share of the total horizontal padding; max(1, ...) avoids
                    // dividing by zero when both paddings are 0.
                    val leftShare = paddingLeft / max(1.0f, paddingH)
                    val textHeight = textBounds.y.toFloat()
                    val topPadding = paddingTop / 100.0f * fontHeight
                    val height = textHeight + topPadding + paddingBottom / 100.0f * fontHeight
                    val textWidth = textBounds.x.toFloat()
                    // Space in the button that is not taken by text or icon: exactly the padding,
                    // unless the button was widened to minWidth.
                    val freeSpace = width - textWidth - iconWidth - iconGap
                    // content is centered while the button keeps its minimal width
                    val share = if (contentWidth >= minWidth) leftShare else 0.5f
                    val offset = freeSpace * share

                    // tex describes the icon rectangle: it starts at the offset, sits below the
                    // top padding and is as tall as one font line.
                    tex[0] = offset / width
                    tex[1] = topPadding / height
                    tex[2] = iconWidth / width
                    tex[3] = iconHeight / height
                    // vertex describes the text rectangle, which starts after the icon and its gap
                    // and shares the icon's top.
                    vertex[0] = (offset + iconWidth + iconGap) / width
                    vertex[1] = tex[1]
                    vertex[2] = textWidth / width
                    vertex[3] = textHeight / height
                    size = PointF(width, height)
                }

                // icon only, optionally sized in percent of the marker width
                else -> {
                    val iconPercent = (item.name ?: "").toFloatOrNull() ?: 0f
                    val iconPath = item.image ?: ""
                    val iconSize: Point = if (iconPath.startsWith("system:")) {
                        val bitmap = loadBitmapDrawable(iconPath, true)?.bitmap
                        Point(bitmap?.width ?: 0, bitmap?.height ?: 0)
                    } else {
                        File(defaults.target.dirPath, iconPath).imageSize()
                    }
                    // Without an icon the size stays 0x0, and vertex is all zeros, so the text
                    // rectangle is empty.
                    val hasIcon = iconSize.x > 0
                    size = PointF(0f, 0f)
                    tex[0] = 0f
                    tex[1] = 0f
                    tex[2] = 1f
                    tex[3] = 1f
                    vertex[0] = 0f
                    vertex[1] = 0f
                    vertex[2] = 0f
                    vertex[3] = 0f
                    if (hasIcon) {
                        val aspect = iconSize.x.toFloat() / iconSize.y
                        // By default the icon is one font line tall.
                        size = PointF(fontHeight * aspect, fontHeight)
                        if (iconPercent > 0f) {
                            // The percentage applies to the marker width and is divided by
                            // textScale, because the size is multiplied by textScale below. For
                            // example, 20 percent of 400 is 80 marker units after scaling.
                            val width = defaults.target.imageSize.x * (iconPercent / 100.0f) / textScale
                            size = PointF(width, width / aspect)
                        }
                    }
                }
            }

            // Converts the size from text units to marker units.
            val scaledImageSize = PointF(
                size.x * textScale,
                size.y * textScale
            )

            val pathData = LabelDefaults.PathData(item, scaledImageSize, size, tex, vertex)
            // Passes a rectangle at the origin sized in marker units, plus four empty rectangles.
            group.items.add(
                TargetGroup.TargetItem(
                    item,
                    pathData,
                    imageSize,
                    RectF(0f, 0f, scaledImageSize.x, scaledImageSize.y),
                    RectF(0f, 0f, 0f, 0f),
                    RectF(0f, 0f, 0f, 0f),
                    RectF(0f, 0f, 0f, 0f),
                    RectF(0f, 0f, 0f, 0f),
                    style
                )
            )
        }

        // arrange the buttons of every location in rows
        val map = mapOf(
            LabelDefaults.directionUp to LabelDefaults.Frame(),
            LabelDefaults.directionRight to LabelDefaults.Frame(),
            LabelDefaults.directionDown to LabelDefaults.Frame(),
            LabelDefaults.directionLeft to LabelDefaults.Frame(),
            LabelDefaults.alignCenter to LabelDefaults.Frame(),
            LabelDefaults.directionRightTopKey to LabelDefaults.Frame()
        )

        for (item in group.items) {
            val location = item.target.location
            // Items with a null location or a location that has no frame are never arranged or
            // moved.
            if (location == null || !map.containsKey(location)) continue
            map[location]?.segments?.add(item)
        }

        for ((key, value) in map) {
            fun isHorizontal(key: String?): Boolean {
                return key == LabelDefaults.directionLeft || key == LabelDefaults.directionRight
            }

            fun getWidthRatio(key: String?): Float {
                return if ( isHorizontal(key) ) 0f else target.imageSize.x.toFloat() // left and right groups wrap every item
            }

            fun getRightAlignRatio(key: String?): Float {
                return if ( key == LabelDefaults.directionLeft )
                    1f // rows aligned to the right
                else if ( key == LabelDefaults.directionRight )
                    0f // rows aligned to the left
                else
                    0.5f // rows centered
            }

            // A wrap width of 0 puts each left or right item after the first on a new row, so
            // those frames stack vertically.
            val wrapWidth = getWidthRatio(key)
            val alignRatio = getRightAlignRatio(key)
            val groupSize = PointF(0f, 0f)
            val multipleRows = ArrayList<ArrayList<RectF>>()
            // Holds the bounds of the previously placed item; null marks the first item.
            var totalBounds: RectF? = null

            var totalWidth = 0f
            var totalHeight = 0f
            var rowHeight = 0f
            var rowTop = 0f

            for (segment in value.segments) {
                val itemBounds = segment.bounds
                val previous = totalBounds

                // The first item stays at the origin and opens the first row.
                if (previous == null) {
                    rowHeight = itemBounds.height()
                    totalWidth = itemBounds.right
                    multipleRows.add(arrayListOf(itemBounds))
                    totalBounds = itemBounds
                    totalHeight = rowHeight
                    continue
                }

                val itemheight = itemBounds.height()
                val itemWidth = itemBounds.width()
                val left = previous.right + spacingX
                // The item still has left 0, so its right edge equals its width and this sum is
                // its right edge after placement. For example, previous right 250, spacing 20,
                // width 150 and wrap width 400 give 420 > 400, so the item wraps.
                if (itemBounds.right + left > wrapWidth) {
                    //wrap item to the new row
                    rowTop = totalHeight + spacingY
                    totalHeight = rowTop + itemheight
                    // A wrapped item keeps left 0 and starts a row below the tallest extent so
                    // far, plus spacingY.
                    itemBounds.top = rowTop
                    itemBounds.bottom = totalHeight
                    multipleRows.add(arrayListOf(itemBounds))
                    rowHeight = itemheight
                } else {
                    //place on the same row
                    itemBounds.left = left
                    itemBounds.right = left + itemWidth
                    // Items in one row share the row's top; a taller item raises the row height
                    // and so the total height.
                    itemBounds.top = previous.top
                    itemBounds.bottom = itemBounds.top + itemheight
                    if (rowHeight < itemheight) rowHeight = itemheight
                    totalHeight = rowTop + rowHeight
                    multipleRows.last().add(itemBounds)
                }

                //check total labels wrap width
                if (totalWidth < itemBounds.right) totalWidth = itemBounds.right
                totalBounds = itemBounds
            }

            groupSize.x = totalWidth
            groupSize.y = totalHeight
            multipleRows.forEach { pieces ->
                val dx = (totalWidth - pieces.last().right) * alignRatio
                pieces.forEach { piece ->
                    piece.left += dx
                    piece.right += dx
                }
            }
            // The frame size is kept for the placement pass below.
            value.size.x = groupSize.x
            value.size.y = groupSize.y
        }

        // place the label elements
        for ((key, value) in map ) {
            val groupSize = value.size
            val movement = PointF(0f, 0f)
            // The marker's own size in marker units; frames are placed relative to it.
            val viewBounds = PointF(imageSize.x * 1.0f, imageSize.y * 1.0f)
            // The gap between a frame and the marker edge, as a percentage of one scaled line.
            val frameInset = style.marginX * scaledLineHeight / 100.0f

            if (key == LabelDefaults.directionLeft) {
                // left of the marker, vertically centered
                movement.x = -groupSize.x - frameInset
                movement.y = (viewBounds.y - groupSize.y) * 0.5f
            } else if (key == LabelDefaults.directionUp) {
                // above the marker, horizontally centered
                movement.x = (viewBounds.x - groupSize.x) * 0.5f
                movement.y = -groupSize.y - frameInset
            } else if (key == LabelDefaults.directionRight) {
                // right of the marker, vertically centered
                movement.x = viewBounds.x + frameInset
                movement.y = (viewBounds.y - groupSize.y) * 0.5f
            } else if (key == LabelDefaults.directionDown) {
                // below the marker, horizontally centered
                movement.x = (viewBounds.x - groupSize.x) * 0.5f
                movement.y = viewBounds.y + frameInset
            } else if (key == LabelDefaults.alignCenter) {
                // in the middle of the marker
                movement.x = (viewBounds.x - groupSize.x) * 0.5f
                movement.y = (viewBounds.y - groupSize.y) * 0.5f
            } else if (key == LabelDefaults.directionRightTopKey) {
                // Right of the marker at its top edge, not vertically centered.
                movement.x = viewBounds.x + frameInset
                movement.y = 0f
            }

            // A frame without segments moves nothing.
            value.segments.forEach { s ->
                s.bounds.also { itemBounds ->
                    itemBounds.left += movement.x
                    itemBounds.right += movement.x
                    itemBounds.top += movement.y
                    itemBounds.bottom += movement.y

                    val name = s.target.name ?: ""
                    val namePercent = name.toFloatOrNull() ?: 0f
                    // Empty names and positive numeric names count as icon-only.
                    val iconOnly = name.isEmpty() || namePercent > 0f

                    // Converts style values from text units to marker units, using the item's own
                    // scale.
                    val fontScale = s.scale * textScale
                    s.clip.also { clip ->
                        when {
                            // Icon-only items get an all-zero clip rectangle.
                            iconOnly -> {
                                clip.left = 0f
                                clip.top = clip.left
                                clip.right = clip.left
                                clip.bottom = clip.left
                            }

                            else -> {
                                // The text clip is the item's bounds widened by the shadow bounds,
                                // shifted by the shadow offset, and scaled to marker units.
                                clip.left = itemBounds.left + (style.shadowBounds.left + style.shadowOffset.x) * fontScale
                                clip.right = itemBounds.right + (style.shadowBounds.right + style.shadowOffset.x) * fontScale
                                clip.top = itemBounds.top + (style.shadowBounds.top + style.shadowOffset.y) * fontScale
                                clip.bottom = itemBounds.bottom + (style.shadowBounds.bottom + style.shadowOffset.y) * fontScale
                            }
                        }
                    }

                    // The padding rectangle is a copy of the item's final bounds.
                    s.padding.also { padding ->
                        padding.left = itemBounds.left
                        padding.right = itemBounds.right
                        padding.top = itemBounds.top
                        padding.bottom = itemBounds.bottom
                    }

                    // icon rectangle
                    s.uvBounds.also { uvBounds ->
                        s.info.xs.also { imagePath ->
                            val width = itemBounds.width()
                            val height = itemBounds.height()

                            uvBounds.also {
                                // The four values are read as left, top, width and height
                                // fractions of the item's final bounds.
                                it.left = itemBounds.left + imagePath[0] * width
                                it.right = itemBounds.left + (imagePath[0] + imagePath[2]) * width
                                it.top = itemBounds.top + imagePath[1] * height
                                it.bottom = itemBounds.top + (imagePath[1] + imagePath[3]) * height
                            }
                        }
                    }

                    // text rectangle
                    val imageSize = s.info.ys
                    val width = itemBounds.width()
                    val height = itemBounds.height()
                    s.frame.also { frame ->
                        frame.also {
                            // The same fraction-to-bounds mapping gives the text rectangle.
                            it.left = itemBounds.left + imageSize[0] * width
                            it.right = itemBounds.left + (imageSize[0] + imageSize[2]) * width
                            it.top = itemBounds.top + imageSize[1] * height
                            it.bottom = itemBounds.top + (imageSize[1] + imageSize[3]) * height
                        }
                    }
                }
            }
        }

        //setup renderer
        renderer = MiveDexRenderer(config, index)
        renderer?.let { renderer ->
            val markerName = getMarkerFilePath()
            // The group is assigned before init() and before the renderer is added to the
            // controller.
            renderer.group = group
            renderer.init()
            renderer.setMarkerName(markerName)
            // The add happens while holding the list's own monitor, so other code that
            // synchronizes on the list sees a consistent list.
            synchronized(arController.videoRenderers) {
                arController.videoRenderers.add(renderer)
            }
        }
    }

    /**
     * Returns the canonical path of the marker file without dots, or an empty string.
     */
    fun getMarkerFilePath(): String {
        // Each missing piece of data yields an empty string instead of a path.
        val arMap = config.arMap ?: return ""
        val arItem = arMap[index] ?: return ""
        val applicationContext = MyApp.instance?.applicationContext ?: return ""
        val orderDirPath = applicationContext.getIDDirectoryURL(config.meta.id.getIntPartOfQR())
        val mediaItem = config.mediaTable?.get(arItem.markerId) ?: return ""
        // canonicalPath resolves the path first, then every dot is removed. For example,
        // ".../a.mp4" becomes ".../amp4".
        return File(orderDirPath, mediaItem.relativePath).canonicalPath.replace(".", "")
    }
}
