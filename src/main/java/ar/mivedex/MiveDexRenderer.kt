/*
 * Builds and draws textured AR button sprites for every item of a target group over a tracked
 * marker. `init()` decodes shared shadow and frame textures. For each group item it then decides
 * which of the item's image and text become the background, icon and label textures, computes
 * marker-space rectangles with `transformRect`, and wraps each texture in a `SpriteMaterial` held
 * by a `RenderState`. Items whose link has a URL scheme also get a `ProjectionOverlay` that runs a
 * registry handler or a `MarkerTapHandler` on success. `render()` multiplies projection, y-rotated
 * camera and per-material layout matrices and draws each material with the fade opacity.
 * `fadeFlag` posts or flushes pending overlays on state changes, and `dispose()` destroys the GL
 * materials and clears both lists.
 */
package ar.mivedex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import app.camera.ar.ProjectionOverlay
import app.camera.ar.copyArrayAt
import app.camera.ar.copyRange
import app.camera.ar.loadMatrix
import app.gl.GlHelper
import api.model.IndexModel
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.cameraeasyar2.material.combine
import ru.talvomex.mmrs.cameraeasyar2.material.copy
import ru.talvomex.mmrs.cameraeasyar2.material.identity
import ru.talvomex.mmrs.cameraeasyar2.material.rotate
import ru.talvomex.mmrs.cameraeasyar2.material.transpose
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.hasUrlScheme
import ru.talvomex.mmrs.loadBitmapDrawable
import ru.talvomex.mmrs.md5
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class MiveDexRenderer(data: IndexModel, wasInView: Int)
    : VideoRenderer(data, wasInView, false)
{

    /**
     * When null, `init()` falls back to `LabelDefaults.defaultStyle.typeface` and stores that
     * result back here.
     */
    var typeface: Typeface? = null
    /**
     * Must be set before `init()`; when it is null or has no items, `init()` returns without
     * building any markers.
     */
    var group: TargetGroup? = null
    /**
     * Starts as null, so the first assignment to `fadeFlag` counts as a change whether it is true
     * or false.
     */
    var fadeFlagState: Boolean? = null

    companion object {
        /**
         * Keyed by an item's link. On a tap the value is cast to `() -> Unit`, so an entry of any
         * other type makes that cast throw a `ClassCastException`.
         */
        @JvmField
        val registry = LinkedHashMap<String?, Any>()

        /**
         * Maps a rectangle into units of video width, centred on the origin with y flipped.
         * Example: videoSize (200,100) and rect (0,0,200,100) give invScale 0.005 and bias 0.25,
         * producing (-0.5, 0.25, 0.5, -0.25). The result's top is above its bottom, so its height
         * is negative, which is why callers take `abs()`.
         */
        fun transformRect(rect: RectF, videoSize: PointF): RectF {
            val invScale = 1 / videoSize.x
            val bias = videoSize.y * 0.5f / videoSize.x
            return RectF(
                rect.left * invScale - 0.5f,
                -rect.top * invScale + bias,
                rect.right * invScale - 0.5f,
                -rect.bottom * invScale + bias,
            )
        }
    }

    /**
     * Holds one `RenderState` per group item, appended in `init()` order; `render()` draws them in
     * that order.
     */
    val markers = ArrayList<RenderState>()

    override var fadeFlag: Boolean
        get() = fadeFlagState ?: false
        set(value) {
        // Only a change of state posts or flushes the overlays.
        value.let { enabled ->
            if (enabled != fadeFlagState) {
                // The new state is stored before the overlays are touched, so repeating the same
                // value does nothing.
                fadeFlagState = enabled
                if (enabled) {
                    Log.w("CameraAR-mbr", "MiveDexRenderer setFadeFlag(true) -> startTouchListening()")
                    markers.forEach { state ->
                        (state.texture as? ProjectionOverlay)?.let {
                            // Each marker's overlay is posted only when its texture really is a
                            // `ProjectionOverlay`; markers without a link have no texture and are
                            // skipped.
                            ProjectionOverlay.postPending(it)
                        }
                    }

                } else {
                    markers.forEach { state ->
                        (state.texture as? ProjectionOverlay)?.flushPending()
                    }
                }
            }
        }
    }

    override
    fun deinitializeVideoIfNeed() {
    }

    override
    /**
     * Materials are destroyed through their `GlHelper` names before the lists are cleared, so
     * `render()` finds no stale entries afterwards.
     */
    fun dispose() {
        super.dispose()

        markers.forEach { state ->
            state.materials.forEach { mat ->
                GlHelper[mat.materialName].destroy()
                // Blanking the name keeps a material from pointing at a `GlHelper` entry that has
                // already been destroyed.
                mat.materialName = ""
            }
            state.materials.clear()
            (state.texture as? ProjectionOverlay)?.flushPending()
        }
        markers.clear()

        // Overlays held in `touchables` are flushed the same way before that list is emptied.
        touchables.forEach { texture ->
            (texture as? ProjectionOverlay)?.flushPending()
        }
        touchables.clear()
    }

    override
    fun init() {
        // The tag is set before the early returns below, so it applies even when no markers get
        // built.
        tag = VideoRenderer.TAG.BUTTONS

        // Any missing prerequisite (activity, metrics, group, typeface) ends `init()` silently,
        // leaving `markers` empty and `initSignals()` uncalled.
        val ctx: Context = MyApp.currentActivity?.get() ?: return
        val resources = ctx.resources
        val metrics = resources.displayMetrics ?: return
        val groups = group ?: return
        val typeface = typeface ?: LabelDefaults.defaultStyle.typeface ?: return
        val systemDefaultFontSize = LabelDefaults.defaultStyle.textSize
        this.typeface = typeface

        // Image names without the "system:" prefix are resolved as files inside this directory.
        val baseImgDir = ctx.getIDDirectoryURL(data.meta.id.getIntPartOfQR())

        val groupItems = groups.items
        if (groupItems.size == 0)
            return
        //создаём текстуры для тени и задника кнопки
        val shadowTex = BitmapFactory.decodeResource(
            ctx.resources,
            R.drawable.marker_button_background,
            BitmapFactory.Options().apply { inScaled = false },
        )?.let {
            // Decoding with `inScaled = false` keeps the bitmap at its resource pixel size. A
            // failed decode yields texture id 0, which `createGLMaterial` skips, so that item
            // simply has no shadow.
            BitmapTexture(it).apply {
                recycleBitmap = true
            }.uploadToTexture()
        } ?: 0
        val frameTex = BitmapFactory.decodeResource(
            ctx.resources,
            R.drawable.marker_button_edge,
            BitmapFactory.Options().apply { inScaled = false },
        )?.let {
            BitmapTexture(it).apply {
                recycleBitmap = true
            }.uploadToTexture()
        } ?: 0

        // Size and scale are taken from the first item and applied to every item, so all items are
        // assumed to share one video size.
        val videoSize = groupItems.first().size
        val videoScale = groupItems.first().scale
        val videoSizeInMeters = PointF(videoSize.x * videoScale, videoSize.y * videoScale)

        //создаём спрайты для всех маркерных кнопок
        groupItems.forEach { groupItem ->
            //создание ассетов
            val labelDataSize = Point()
            val model = groupItem.target
            val labelText = model.name ?: ""
            val iconImg = model.image ?: ""
            var labelTex = 0
            var itemShadowTex: Int
            var backTex: Int
            var iconTex: Int
            // Only text that parses to a number above zero counts as numeric. "0", "-3" and "abc"
            // all give 0f and are treated as ordinary text.
            val labelNumber = labelText.toFloatOrNull() ?: 0f
            if (iconImg.length > 0) {
                val file = File(baseImgDir, iconImg)
                // "system:" images are uploaded with `recycleBitmap = false`, leaving their bitmap
                // unrecycled, while file images are recycled after upload.
                backTex = if (iconImg.startsWith("system:")) {
                    loadBitmapDrawable(iconImg, true)?.bitmap.let { bitmap ->
                        bitmap?.let {
                            BitmapTexture(it).apply {
                                recycleBitmap = false
                            }.uploadToTexture()
                        } ?: 0
                    }

                } else {
                    val bitmap = BitmapFactory.decodeFile(file.canonicalPath)
                    bitmap?.let {
                        BitmapTexture(it).apply {
                            recycleBitmap = true
                        }.uploadToTexture()
                    } ?: 0
                }

                //картинка становится иконкой только при тексте, не являющемся числом, иначе она идёт на задник
                if (!(labelNumber > 0f) && labelText.length != 0) {
                    iconTex = backTex
                    backTex = frameTex
                    itemShadowTex = shadowTex
                } else {
                    iconTex = 0
                    itemShadowTex = 0
                }
            } else {
                // An item with no image gets the frame background and shadow and no icon; only its
                // label, if any, is drawn on top.
                backTex = frameTex
                itemShadowTex = shadowTex
                iconTex = 0
            }

            //uv координаты
            val labelUvs = RectF(0f, 0f, 1f, 1f)
            val iconUvs = RectF(0f, 0f, 1f, 1f)

            //задник из картинки: картинка есть, а текст пуст или является числом
            val useSmallBackground = (labelNumber > 0f || labelText.isEmpty()) && iconImg.length > 0

            // The item's location picks the text alignment; any location other than the start or
            // the two end values is centred.
            val align = when (model.location) {
                LabelDefaults.startLocation -> Layout.Alignment.ALIGN_NORMAL
                LabelDefaults.endLocation, LabelDefaults.altEndLocation -> Layout.Alignment.ALIGN_OPPOSITE
                else -> Layout.Alignment.ALIGN_CENTER
            }

            //текстура для метки
            if (!useSmallBackground && labelText.isNotEmpty())
            {
                val labelSize = Point(0, 0)
                val rect = RectF(0f, 0f, 1f, 1f)
                val drawInfo = Point(0, 0)
                val uvs = PointF(0f, 0f)
                val maxTexSize = Point(512, 512)
                // The layout is measured in units of `labelMaxWidth / scaledDensity` and later
                // scaled back up by `curDensity` when drawn into the bitmap.
                val curDensity = metrics.scaledDensity

                val paint = TextPaint().apply {
                    this.typeface = typeface
                    color = Color.BLACK
                    isAntiAlias = true
                    textSize = systemDefaultFontSize
                }
                val textBounds = Rect(0, 0, 0, 0)
                val scaledMaxWidth = (groups.labelMaxWidth / curDensity).toInt()
                paint.getTextBounds(labelText, 0, labelText.length, textBounds)
                val textLayout = if (Build.VERSION.SDK_INT >= 23) {
                    StaticLayout.Builder.obtain(
                        labelText,
                        0,
                        labelText.length,
                        paint,
                        scaledMaxWidth
                    ).setAlignment(align).build()
                } else {
                    StaticLayout(labelText, paint, scaledMaxWidth, align, 1.0f, 0.0f, false)
                }
                val realHeight = textLayout.getHeight()
                val realWidth = textLayout.getWidth()

                //вычисляем размеры текстуры
                val (minLeft, maxRight, lineHeight) = run {
                    // Finds the widest horizontal extent of ink across all lines, so alignment
                    // padding is excluded from the texture width.
                    val lineSize = textLayout.getLineCount()
                    var minLeft = Float.MAX_VALUE
                    var maxRight = 0f
                    var lineHeight = 0f
                    for (i in 0 until lineSize) {
                        val ll = textLayout.getLineLeft(i)
                        val lr = textLayout.getLineRight(i)
                        if (minLeft > ll)
                            minLeft = ll
                        if (maxRight < lr)
                            maxRight = lr
                        if (lineHeight == 0f) {
                            lineHeight = (textLayout.getLineBottom(i) - textLayout.getLineTop(i)).toFloat()
                        }
                    }
                    Triple(minLeft, maxRight, lineHeight)
                }
                // Truncation happens before scaling. Example: an extent of 80.6 at density 2 gives
                // 80 * 2 = 160 px.
                val actualWidth = ((maxRight - minLeft).toInt() * curDensity).toInt()
                val actualHeight = (realHeight * curDensity).toInt()
                labelDataSize.apply {
                    x = actualWidth
                    y = actualHeight
                }
                val textSize = Point(actualWidth, actualHeight)

                //подгоняем размер текстуры до степени двойки в пределах максимума
                val maxSize = max(textSize.x, textSize.y)
                // Picks the smallest power of two strictly greater than the larger side, then caps
                // it at 512. Example: 160x40 gives a 256x256 texture, and exactly 256 would give
                // 512.
                var wantSize = 1
                while (wantSize <= maxSize) {
                    wantSize = wantSize shl 1
                }
                textSize.x = wantSize
                textSize.y = wantSize
                textSize.x = min(maxTexSize.x, textSize.x)
                textSize.y = min(maxTexSize.y, textSize.y)
                drawInfo.x = textSize.x
                drawInfo.y = textSize.y

                //создаём текстуру
                val textBitmap = Bitmap.createBitmap(textSize.x, textSize.y, Bitmap.Config.ARGB_8888)
                val textCanvas = Canvas(textBitmap)
                // Both axes are stretched to fill the square bitmap. Example: width 80 and height
                // 20 at density 2 give scaleX = 256/160*2 = 3.2 and scaleY = 256/40*2 = 12.8, so
                // the 80x20 layout covers 256x256. The translate then moves the leftmost ink to x
                // = 0.
                val scaleX = textSize.x.toFloat() / actualWidth * rect.width() * curDensity
                val scaleY = textSize.y.toFloat() / actualHeight * rect.height() * curDensity
                val translateX = rect.left * textSize.x - scaleX * minLeft
                val translateY = rect.top * textSize.y
                textCanvas.translate(translateX, translateY)
                textCanvas.scale(scaleX, scaleY)
                textLayout.draw(textCanvas)

                // The text bitmap is recycled once uploaded; only the GL texture id is kept.
                labelTex = BitmapTexture(textBitmap).apply {
                    recycleBitmap = true
                }.uploadToTexture()
            }

            //положение подложки в пределах текстуры
            val shadowRect = transformRect(groupItem.clip, videoSizeInMeters)
            // The inset is half the shorter side, capped at 0.15. Example: a 1 x 0.5 shadow rect
            // gives min(0.15, 0.25) = 0.15. The sign pattern of `shadowDrawRect` follows the
            // flipped y axis.
            val deltaCtrl = min(0.15f,
                min(abs(shadowRect.width()) / 2, abs(shadowRect.height()) / 2)
            )
            val shadowDrawRect = RectF(deltaCtrl, -deltaCtrl, -deltaCtrl, deltaCtrl)

            //uv координаты рамки кнопки
            val frameUvs = RectF(0f, 0f, 1f, 1f)

            //размеры и расположение рамки
            val frameRect = RectF(0.5f, 0.5f, 0.5f, 0.5f)

            //размеры и расположение задника определяемые маркером
            val boundRect = groupItem.bounds
            val backRect = transformRect(boundRect, videoSizeInMeters)
            // The same inset rule is applied with a 0.05 cap, except that a background taken from
            // the image gets no inset.
            val deltaBack =
                if (useSmallBackground)
                    0f
                else
                    min(0.05f,
                        min(abs(backRect.width()) / 2, abs(backRect.height()) / 2)
                    )
            val backDrawRect = RectF(deltaBack, -deltaBack, -deltaBack, deltaBack)
            val backUvs = RectF(0f, 0f, 1f, 1f)
            // Only a background taken from the image gets a full 0..1 frame rect; the others get
            // the degenerate centre point used for the frame.
            val backFrameRect = when (useSmallBackground) {
                true ->
                    RectF(0f, 0f, 1f, 1f)
                false ->
                    RectF(0.5f, 0.5f, 0.5f, 0.5f)
            }

            //создаём обработчик метки
            val name = ("${data.meta.id.toIntOrNull()}.${model.location}.${model.name}." +
                    "(random:${Random.nextInt(100, 1000)}).(vertexRect:$backRect, merkerSpaceRect:$boundRect)").md5()
            // `name` is an md5 of the id, location, name, a random 100–999 value and both rects,
            // so identical items rarely collide. Every material name is this value plus a suffix
            // and is used as the `GlHelper` key in `render()` and `dispose()`.
            val itemHandle = ItemHandle(
                name,
                groupItem,
                itemShadowTex,
                backTex,
                labelTex,
                iconTex,
                shadowRect,
                shadowDrawRect,
                frameUvs,
                frameRect,
                backRect,
                backDrawRect,
                backUvs,
                backFrameRect,
                labelUvs,
                iconUvs,
            )

            //создаём рендер параметры, материалы
            val renderState = RenderState(itemHandle)
            // Materials are appended in the order shadow, back, text, icon, and `render()` draws
            // them in that same order.
            val charMaterialArrayList = renderState.materials

            // A texture id of 0 (absent or failed decode) produces no material, so indices in the
            // list depend on which textures exist.
            fun createGLMaterial(
                texId: Int,
                name: String,
                rect: RectF,
                drawLabelRect: RectF,
                curUVs: RectF,
                buttonRectLocName: RectF,
                opacity: Float
            ) {
                if (texId != 0) {
                    val altasSprite = SpriteMaterial()
                    altasSprite.applyMaterial(
                        materialName = name,
                        rect = rect,
                        labelRect = drawLabelRect,
                        texId = texId,
                        uvs = curUVs,
                        buttonRect = buttonRectLocName,
                        opacity = opacity,
                    )
                    charMaterialArrayList.add(altasSprite)
                }
            }

            //добавляем сами материалы, с подложкой
            createGLMaterial(itemShadowTex, "$name.shadow",
                shadowRect,
                shadowDrawRect,
                frameUvs,
                frameRect,
                0.5f
            )

            //индекс задника запоминаем для затемнения
            createGLMaterial(backTex, "$name.back",
                backRect,
                backDrawRect,
                backUvs,
                backFrameRect,
                1f
            )
            // With a shadow present the background sits at index 1, otherwise at index 0. Without
            // a background, `selectedIndex` keeps its default and no material is dimmed.
            if (backTex != 0)
                renderState.selectedIndex = charMaterialArrayList.size - 1

            //наложение текстовой метки на картинку
            val drawInfo = groupItem.info
            // The label rect is the background rect shifted by `ys[0]` and `ys[1]` and sized by
            // `ys[2]` and `ys[3]`, all as fractions. Example: a width of 1 with ys[0] = 0.1 and
            // ys[2] = 0.8 turns left -0.5 into -0.4 and sets right to 0.4. Because the height is
            // negative, ys[1] moves the top downward.
            if (labelTex != 0) {
                var textRectF = RectF(backRect)
                val ww = textRectF.width()
                val hh = textRectF.height()
                textRectF.left += ww * drawInfo.ys[0]
                textRectF.top += hh * drawInfo.ys[1]
                textRectF.right = textRectF.left + ww * drawInfo.ys[2]
                textRectF.bottom = textRectF.top + hh * drawInfo.ys[3]
                val zeroSize = RectF(0f, 0f, 0f, 0f)
                val fullRect = RectF(0f, 0f, 1f, 1f)
                createGLMaterial(labelTex, "$name.text",
                    textRectF,
                    zeroSize,
                    labelUvs,
                    fullRect,
                    1f
                )
                Log.w("CameraAR-mbr", "textRectF: ${textRectF}, textLayout: (${drawInfo.ys[0]}, ${drawInfo.ys[1]}, ${drawInfo.ys[2]}, ${drawInfo.ys[3]})")
            }

            //наложение иконки на идентичный прямоугольник
            if (iconTex != 0) {
                run {
                    // The icon rect uses the same fractional placement as the label, but with
                    // `drawInfo.xs`.
                    val imgRectF = RectF(backRect)
                    val ww = imgRectF.width()
                    val hh = imgRectF.height()
                    imgRectF.left += ww * drawInfo.xs[0]
                    imgRectF.top += hh * drawInfo.xs[1]
                    imgRectF.right = imgRectF.left + ww * drawInfo.xs[2]
                    imgRectF.bottom = imgRectF.top + hh * drawInfo.xs[3]
                    val zeroSize = RectF(0f, 0f, 0f, 0f)
                    val fullRect = RectF(0f, 0f, 1f, 1f)
                    createGLMaterial(iconTex, "$name.icon",
                        imgRectF,
                        zeroSize,
                        iconUvs,
                        fullRect,
                        1f
                    )
                }
            }

            //если задана ссылка, то создаём кнопку для нажатия
            val link = model.link ?: ""
            // Only links with a URL scheme get a touch overlay; other items have no texture, so
            // `render()` never dims them.
            if (link.hasUrlScheme()) {
                val boundRect = FloatArray(5).run {
                    // Slot 0 mirrors x: it is 1 minus the normalized right edge. Example: left 0.2
                    // and width 0.3 in a width of 1 give 0.5. Slots 1–3 are the normalized top,
                    // width and height, and slot 4 is 0.
                    this[0] = 1f - groupItem.bounds.left / videoSizeInMeters.x - groupItem.bounds.width() / videoSizeInMeters.x
                    this[1] = groupItem.bounds.top / videoSizeInMeters.y
                    this[2] = groupItem.bounds.width() / videoSizeInMeters.x
                    this[3] = groupItem.bounds.height() / videoSizeInMeters.y
                    this[4] = 0f
                    this
                }
                val markerTexture = ProjectionOverlay(
                    boundRect,
                )
                // `getOrDefault` builds a new `MarkerTapHandler` on every success, even when the
                // registry already has an entry for the link.
                markerTexture.onSuccess = {
                    registry.getOrDefault(groupItem.target.link, MarkerTapHandler(groupItem)).let {
                        (it as () -> Unit).invoke()
                    }
                }
                renderState.texture = markerTexture
            }

            //добавляем в список маркеров для рисования
            markers.add(renderState)
        }
        // Reached only after every item has been built, including when some of them have no
        // textures.
        initSignals()
    }

    override
    fun initializeVideoIfNeed() {
    }

    override
    /**
     * Lowering `fadeFlag` here flushes the pending overlays if the flag was true or had never been
     * set.
     */
    fun lostBehaviour() {
        super.lostBehaviour()
        fadeFlag = false
    }

    override
    fun render(
        projectionMatrix: Matrix44F,
        cameraMatrix_: Matrix44F,
        videoSize: Vec2F,
        textureMode: Int
    ) {
        if (cameraMatrix_ == null) return

        // Frame counters advance before any drawing, so a frame whose projection is missing is
        // still counted.
        frame_count++
        renderCallsAfterIn++
        renderCallsAfterOut++

        val cameraMatrix = Matrix44F().apply {
            // The camera data is copied into a fresh array, so the half-turn about y does not
            // alter the caller's matrix.
            data = FloatArray(16).also { target ->
                cameraMatrix_.data?.let { source ->
                    copy(target, source, 16)
                }
            }
            rotate(data, 0f, 1f, 0f, Math.PI.toFloat())
        }

        markers.forEach { markerState ->
            val fade = fade
            // A missing projection skips only the current marker, not the whole frame.
            if (projectionMatrix == null) return@forEach

            val texture = markerState.texture
            // The overlay's height doubles as the dimming trigger: a positive value halves the
            // background brightness, while markers with no overlay use 0.
            val d = texture?.getHeight() ?: 0
            texture?.let {
                val rawSize = markerState.item.item.size
                // The overlay is drawn with width 1 and the item's height/width ratio, for example
                // 0.5 for a 200x100 item.
                val vScale = rawSize.y.toFloat() / rawSize.x.toFloat()
                it.drawFrame(
                    projectionMatrix,
                    cameraMatrix,
                    Vec2F(1f, vScale)
                )
            }

            markerState.materials.forEachIndexed { index, mat ->
                val matrixSize = 4
                val matrix16Size = matrixSize * matrixSize
                // Only the material at `selectedIndex` can receive 0.5; every other material draws
                // at full brightness.
                val dim = if (index == markerState.selectedIndex && d > 0)
                    0.5f
                else
                    1.0f

                //копируем P, V и M во вспомогательный массив и перемножаем их в vertexMatrix
                val vertexMatrix = mat.vertexData
                // `vertexData` doubles as scratch space, with P, V and M placed at offsets 16, 32
                // and 48, so it must hold at least 64 floats.
                identity(vertexMatrix)
                vertexMatrix.copyArrayAt(projectionMatrix.data, matrix16Size, 0L, 16)
                vertexMatrix.copyArrayAt(cameraMatrix.data, matrix16Size * 2, 0L, 16)
                vertexMatrix.copyArrayAt(mat.layoutM44f.data, matrix16Size * 3, 0L, 16)

                val p = vertexMatrix.copyRange(matrix16Size, matrix16Size)
                val v = vertexMatrix.copyRange(matrix16Size * 2, matrix16Size)
                val m = vertexMatrix.copyRange(matrix16Size * 3, matrix16Size)
                // Copies of P, V and M are taken first because `combine` writes its product into
                // the same array, overwriting slot 0. The result is then transposed before
                // loading.
                combine(p, v, m, vertexMatrix)
                transpose(vertexMatrix)

                // `PTL` is filled from the product and uploaded below as the uniform of the same
                // name.
                mat.PTL.loadMatrix(vertexMatrix)

                // Each material gets the shared fade as its opacity, so every sprite of every
                // marker fades together.
                GlHelper[mat.materialName].let { gl ->
                    gl.setUniformFloatArr("PTL", mat.PTL.data)
                    gl.setUniformFloat("opacity", fade)
                    gl.setUniformFloat("dim", dim)
                    GlHelper.draw(gl)
                }
            }
        }
    }
}
