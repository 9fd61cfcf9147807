/*
 * selectZodiak resets zodiakState to the sign's header with empty text and marks the content
 * dirty. When loading, it fills the result LiveData from a background thread or from the network
 * callback. result is observed on the main thread through a LiveDataObserverTask, which the
 * observed flag lets register only once until the marker is lost and the observer is removed.
 * render runs on the GL thread: on first use it builds the program from the key and title sources,
 * redraws and re-uploads the texture whenever contentDirty is set, and draws the quad faded by
 * alpha.
 */
package app.camera3

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import api.model.IndexModel
import app.listeners.UiActionRunnable
import app.thread.CallbackThread
import app.zodiac.DatabaseUtils
import app.zodiac.HoroscopeContent
import app.zodiac.ZodiacApi
import app.zodiac.ZodiacResponseCallback
import app.zodiac.ZodiacSigns
import app.zodiac.ZodiacState
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk44.SwitchObserver
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.glPrintError
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Zodiac content on a tracked marker: the selected sign with its dates and today's horoscope,
 * drawn into a bitmap and shown as a textured quad through the `key` (vertex) and `title`
 * (fragment) shaders. The horoscope comes from the "zodiak" database when today's feed is cached,
 * otherwise from the feed at the `zodiac_url` server (ZodiacResponseCallback stores it).
 */
class ZodiakRenderer(data: IndexModel, index: Int) : VideoRenderer(data, index, false) {
    init {
        // Drawn on every tracked frame, as layout content is: it has no video.
        tag = TAG.LAYOUT
    }

    /**
     * Filled once, in child order of the zodiakSigns group, so the view at position i selects
     * SIGNS[i].
     */
    var buttons: ArrayList<View> = ArrayList()
    var contentButtons: ArrayList<View> = ArrayList()
    var zodiakState: ZodiacState = ZodiacState()
    var dimAttribLocation = -1
    /**
     * -1 until the first bitmap is uploaded; render draws nothing before then.
     */
    var contentTextureId = -1
    /** Vertex shader source. */
    var key: String = ""
    /** Fragment shader source. */
    var title: String = ""
    /** Opacity of the content, animated by the show-effect action. */
    var alpha = 0f
    /** Last drawn content; shared as an image by ShareBitmapAction. */
    var contentBitmap: Bitmap? = null
    var selectedIndex = 0

    private val result = MutableLiveData<ZodiacState>()
    /**
     * Set in selectZodiak or foundBehaviour and cleared in lostBehaviour, so the result observer
     * is never registered twice at once.
     */
    private var observed = false
    var contentDirty = true
    private var program = 0
    private var coordLocation = -1
    private var texcoordLocation = -1
    /**
     * 4 vertices × 5 floats × 4 bytes = 80 bytes. glVertexAttribPointer reads client memory only
     * from a direct buffer in native order.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(4 * 4 * 5).order(ByteOrder.nativeOrder())
        .asFloatBuffer().apply {
            // x, y, z, u, v of a square on the marker plane
            put(floatArrayOf(-0.5f, -0.5f, 0f, 0f, 1f, 0.5f, -0.5f, 0f, 1f, 1f, -0.5f, 0.5f, 0f, 0f, 0f, 0.5f, 0.5f, 0f, 1f, 0f))
            // Rewinds after the put, so reads start at the first vertex.
            position(0)
        }

    /**
     * Shows sign `index` (0 capricorn .. 11 sagittarius). With `load` its horoscope for today is
     * read from the database or fetched.
     */
    fun selectZodiak(index: Int, load: Boolean) {
        // Without a current activity nothing changes, not even selectedIndex.
        val activity = MyApp.currentActivity?.get() ?: return
        selectedIndex = index
        // An index outside the SIGNS list throws here.
        val sign = ZodiacSigns.SIGNS[index]
        zodiakState = ZodiacState(
            LoadState.UNDEFINED,
            HoroscopeContent(activity.resources.getString(sign.title), sign.imageRes, activity.resources.getString(sign.interval), "")
        )
        contentDirty = true
        // Without load, only the header changes; the text stays empty.
        if (!load) return
        // The observer is registered on the UI thread, because LiveData.observe must be called
        // from the main thread.
        if (!observed && activity is ComponentActivity) {
            observed = true
            @Suppress("UNCHECKED_CAST")
            activity.runOnUiThread(LiveDataObserverTask(result as LiveData<Any>, activity, SwitchObserver(4, this)))
        }
        CallbackThread {
            // A failed database read is treated like a cache miss and leads to a network fetch.
            val cached = try {
                DatabaseUtils.getDatabase()?.getResponseDao()?.findByDateToday(DatabaseUtils.formatToday())
            } catch (e: Exception) {
                Log.w("CameraAR-zr", "zodiak db read fail ${e.localizedMessage}")
                null
            }
            if (cached != null) {
                // postValue is used because this runs on the CallbackThread and not on the main
                // thread.
                result.postValue(
                    ZodiacState(
                        LoadState.READY,
                        HoroscopeContent(activity.resources.getString(sign.title), sign.imageRes, activity.resources.getString(sign.interval), cached.getTodayForSign(index))
                    )
                )
            } else {
                fetchHoroscope(activity, index)
            }
        }.start()
    }

    /**
     * A failure while building the request is only logged. Nothing is posted to result, so the
     * state stays UNDEFINED.
     */
    private fun fetchHoroscope(activity: Activity, index: Int) {
        try {
            Retrofit.Builder()
                .baseUrl(getLocalizedString("zodiac_url"))
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build()
                .create(ZodiacApi::class.java)
                .fetchHoroscope()
                .enqueue(ZodiacResponseCallback(ZodiacSigns.SIGNS, index, activity, result))
        } catch (e: Exception) {
            Log.w("CameraAR-zr", "zodiak fetch fail ${e.localizedMessage}")
        }
    }

    override fun init() {
        Log.w("CameraAR-zr", "init()")
        // Reloads the sign that was last selected, which is capricorn (0) until another sign is
        // chosen.
        selectZodiak(selectedIndex, true)
    }

    /** Found: the content fades in (the show effect) and the sign views and share control show. */
    override fun foundBehaviour() {
        super.foundBehaviour()
        val activity = MyApp.currentActivity?.get() ?: return
        if (!observed && activity is ComponentActivity) {
            observed = true
            @Suppress("UNCHECKED_CAST")
            activity.runOnUiThread(LiveDataObserverTask(result as LiveData<Any>, activity, SwitchObserver(4, this)))
        }
        activity.runOnUiThread(UiActionRunnable(UiActionRunnable.SHOW_EFFECT, this))
        activity.runOnUiThread { showControls(activity, true) }
    }

    override fun lostBehaviour() {
        super.lostBehaviour()
        // Without a ComponentActivity this returns at once: the controls stay shown and the
        // observer stays registered.
        val activity = MyApp.currentActivity?.get() as? ComponentActivity ?: return
        activity.runOnUiThread { showControls(activity, false) }
        if (observed) {
            observed = false
            // observed is cleared before the removal is posted, so the next foundBehaviour
            // registers the observer again.
            activity.runOnUiThread(ObserverRemover(result, activity))
        }
    }

    /**
     * The camera's sign views (each selects its sign) and share control (shares the drawn content),
     * bound to this renderer and shown while its marker is tracked.
     */
    private fun showControls(activity: Activity, visible: Boolean) {
        // If the sign group is missing, this returns without toggling visibility, and the lookup
        // is tried again on the next call.
        if (buttons.isEmpty()) {
            val signs = activity.findViewById<ViewGroup>(R.id.zodiakSigns) ?: return
            for (i in 0 until signs.childCount) buttons += signs.getChildAt(i).also { view ->
                view.findViewById<TextView>(R.id.textView)?.text = activity.getString(ZodiacSigns.SIGNS[i].title)
                view.findViewById<ImageView>(R.id.imageBackground)?.setImageResource(ZodiacSigns.SIGNS[i].imageRes)
            }
            activity.findViewById<View>(R.id.zodiakShare)?.let { view ->
                view.findViewById<TextView>(R.id.textView)?.text = getLocalizedString("share")
                contentButtons += view
            }
        }
        // The views are the camera's, shared by every zodiac marker: they act on the one found last.
        buttons.forEachIndexed { i, view -> view.setOnClickListener { ClickLogAction(view as ViewGroup, this, i).invoke() } }
        contentButtons.forEach { it.setOnClickListener { ShareBitmapAction(this, activity).invoke() } }
        (buttons + contentButtons).forEach { it.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    /**
     * Draws the sign's image, title, dates and text into a square bitmap.
     */
    private fun drawContent(): Bitmap? {
        val activity = MyApp.currentActivity?.get() ?: return null
        val content = zodiakState.content ?: return null
        // 512 px square, a power-of-two texture size.
        val size = 512
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Translucent black background (alpha 200 of 255), so the camera image shows through
        // behind the text.
        canvas.drawColor(Color.argb(200, 0, 0, 0))
        ContextCompat.getDrawable(activity, content.imageRes)?.let {
            // The sign image is a 96 × 96 px icon inset 16 px from the top-left corner.
            it.bounds = Rect(16, 16, 112, 112)
            it.draw(canvas)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 40f }
        // Title and dates start at x 128, right of the icon, with baselines at 60 and 100 px.
        canvas.drawText(content.title ?: "", 128f, 60f, paint)
        paint.textSize = 28f
        canvas.drawText(content.interval ?: "", 128f, 100f, paint)
        val textPaint = TextPaint(paint).apply { textSize = 24f }
        // The text wraps at 480 px (512 − 32) and starts at y 136; lines past the bottom fall
        // outside the bitmap.
        StaticLayout.Builder.obtain(content.text, 0, content.text.length, textPaint, size - 32)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()
            .let {
                canvas.save()
                canvas.translate(16f, 136f)
                it.draw(canvas)
                canvas.restore()
            }
        return bitmap
    }

    override fun render(P: Matrix44F, S: Matrix44F, V: Vec2F, controllerFrame: Int) {
        this.controllerFrame = controllerFrame
        if (program == 0) {
            program = buildProgram()
            if (program == 0) return
        }
        // The flag is cleared before drawing. If drawContent returns null, the old texture stays
        // until the next change.
        if (contentDirty) {
            contentDirty = false
            drawContent()?.let { bitmap ->
                contentBitmap = bitmap
                // The texture name is generated once and reused for every redraw.
                if (contentTextureId < 0) {
                    val ids = IntArray(1)
                    GLES20.glGenTextures(1, ids, 0)
                    contentTextureId = ids[0]
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, contentTextureId)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            }
        }
        if (contentTextureId < 0) return
        updatePTL(S, P, V, PTL)
        GLES20.glUseProgram(program)
        // Blending lets alpha and the translucent background mix with the camera image.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "PTL"), 1, false, PTL.data, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fade"), alpha)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, contentTextureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0)
        // Both attributes read from one interleaved buffer: xyz from float 0, uv from float 3,
        // with a stride of 20 bytes (5 floats).
        quad.position(0)
        GLES20.glVertexAttribPointer(coordLocation, 3, GLES20.GL_FLOAT, false, 20, quad)
        GLES20.glEnableVertexAttribArray(coordLocation)
        quad.position(3)
        GLES20.glVertexAttribPointer(texcoordLocation, 2, GLES20.GL_FLOAT, false, 20, quad)
        GLES20.glEnableVertexAttribArray(texcoordLocation)
        // dim is a constant 1 when the shader declares it; glGetAttribLocation gives -1 otherwise.
        if (dimAttribLocation >= 0) GLES20.glVertexAttrib1f(dimAttribLocation, 1f)
        // The strip (−,−), (+,−), (−,+), (+,+) forms two triangles covering the square. v is 1 at
        // the bottom because bitmap rows run top-down.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        "ZodiakRenderer render".glPrintError("CameraAR-zr", "")
    }

    private fun buildProgram(): Int {
        // No program until both sources are set. render then returns 0 each frame and retries on
        // the next one.
        if (key.isEmpty() || title.isEmpty()) return 0
        val vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vs, key)
        GLES20.glCompileShader(vs)
        val fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fs, title)
        GLES20.glCompileShader(fs)
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, vs)
        GLES20.glAttachShader(p, fs)
        GLES20.glLinkProgram(p)
        coordLocation = GLES20.glGetAttribLocation(p, "coord")
        texcoordLocation = GLES20.glGetAttribLocation(p, "texcoord")
        dimAttribLocation = GLES20.glGetAttribLocation(p, "dim")
        "ZodiakRenderer program".glPrintError("CameraAR-zr", "")
        return p
    }
}
