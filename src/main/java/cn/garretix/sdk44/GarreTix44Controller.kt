/*
 * Runs a camera-fed image-target tracking pipeline, draws its results with OpenGL and scans camera
 * images for QR codes. initialize builds a frame graph: camera frames pass a throttler and are
 * forked, one branch becoming output frames and the other feedback frames for the image tracker,
 * and a join merges both into a buffer that render peeks. start, stop, pauseTracking and
 * resumeTracking open the camera and switch the trackers and QR scanner, with isPaused keeping
 * pause and resume idempotent. render, on the GL thread, draws the camera background and poses
 * video renderers on tracked targets. It also compares this frame's markers with the last frame's
 * to post found, lost, scan-animation and dot-alpha signals, and passes new QR text to qrdelegate.
 */
package cn.garretix.sdk44

import android.app.Activity
import android.content.Context
import android.opengl.GLES20
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import cn.garretix.CameraDevice
import cn.garretix.CameraDevicePreference
import cn.garretix.CameraDeviceSelector
import cn.garretix.DelayedCallbackScheduler
import cn.garretix.FeedbackFrameFork
import cn.garretix.ImageTarget
import cn.garretix.ImageTracker
import cn.garretix.ImageTrackerResult
import cn.garretix.InputFrameFork
import cn.garretix.InputFrameThrottler
import cn.garretix.InputFrameToFeedbackFrameAdapter
import cn.garretix.InputFrameToOutputFrameAdapter
import cn.garretix.Matrix44F
import cn.garretix.OutputFrame
import cn.garretix.OutputFrameBuffer
import cn.garretix.OutputFrameFork
import cn.garretix.OutputFrameJoin
import cn.garretix.Vec2F
import cn.garretix.Vec2I
import cn.garretix.Vec4I
import cn.garretix.sdk.GarreTixControllerListener
import cn.garretix.sdk.EasyARX
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.cameraeasyar2.material.multiply
import ru.talvomex.mmrs.lastDotSegment
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.postValue
import app.activation.AppConstants
import app.activation.Callback
import app.activation.StringCallback

/**
 * The context passed in is cast to LifecycleOwner in init and to Activity in initGL and render, so
 * it must be both. Expected order of calls is initialize, initGL, resizeGL and start, then render
 * once per GL frame, with dispose at the end.
 */
class GarreTix44Controller(override var ct: Context) : IGarreTixController(ct) {

    /**
     * While this is null, which is the case after dispose until initialize runs again, render and
     * the load and unload methods return without doing anything.
     */
    private var scheduler: DelayedCallbackScheduler? = DelayedCallbackScheduler()
    /**
     * Nodes of the frame graph. Each is null until initialize creates it, and dispose releases and
     * nulls it again.
     */
    private var camera: CameraDevice? = null
    private var throttler: InputFrameThrottler? = null
    private var inputFrameFork: InputFrameFork? = null
    private var join: OutputFrameJoin? = null
    private var oFrameBuffer: OutputFrameBuffer? = null

    /**
     * i2OAdapter feeds raw camera frames into join input 0. i2FAdapter turns them into feedback
     * frames for the trackers and receives the previous output frame on its side input.
     */
    private var i2OAdapter: InputFrameToOutputFrameAdapter? = null
    private var i2FAdapter: InputFrameToFeedbackFrameAdapter? = null
    private var outputFrameFork: OutputFrameFork? = null
    private var feedbackFrameFork: FeedbackFrameFork? = null

    /**
     * Read by initialize for the instant-app check. When it is null, the activity held by
     * MyApp.currentActivity is used instead.
     */
    private var context: Context? = null
    private var delegate: GarreTixControllerListener? = null
    /**
     * Set to an empty list in init. initialize appends one ImageTracker per successful run.
     */
    override var trackers: ArrayList<ImageTracker?>? = null

    /**
     * Starts false, so on the first start resumeTracking returns at once. stop sets it through
     * pauseTracking, so the next start makes resumeTracking start the trackers and QR scanner
     * again and clear it.
     */
    private var isPaused: Boolean = false
    private var flashOn: Boolean = false
    private var selfieOn: Boolean = false
    /**
     * Value of QrActivator.isQrProcessing seen by the previous render, kept so that a change can
     * be detected.
     */
    private var qrProcessing: Boolean = false
    private var dotView: View? = null
    private var bgRenderer: BGRenderer? = null
    override var qrdelegate: StringCallback? = null
    /**
     * previewFrameMarkers holds the target names tracked in the previous render and
     * currentFrameMarkers those of this render. currentFrameLostMarkers holds names found in the
     * first list but not the second.
     */
    private var previewFrameMarkers: ArrayList<String> = ArrayList()
    private var currentFrameMarkers: ArrayList<String> = ArrayList()
    private var currentFrameLostMarkers: ArrayList<String> = ArrayList()
    /**
     * currentFrameRenderers collects the renderers matched during this render for the raycast
     * check. markerRenderers holds only those of the target instance being handled and is read by
     * pauseTracking under its lock.
     */
    private val currentFrameRenderers = ArrayList<VideoRenderer>()
    private val markerRenderers = ArrayList<VideoRenderer>()

    /**
     * onRenderJobs run after every render and onRenderOnceJobs after one render only. Both lists
     * are created lazily by the add and remove methods.
     */
    private var onRenderJobs: ArrayList<Callback>? = null
    private var onRenderOnceJobs: ArrayList<Callback>? = null

    /**
     * Reused across frames and reallocated only when the camera buffer size changes, so a steady
     * stream of equally sized images allocates once.
     */
    private var imageBytes: ByteArray? = null
    private val qrScanner = QRCodeScanner()

    /**
     * resizeGL overwrites the width and height entries in place. The x and y entries stay 0.
     */
    override var viewport = Vec4I(0, 0, 1280, 720)
    /**
     * Index of the camera image last uploaded to bgRenderer. recreateContext resets it to -1 so
     * the first frame after a new renderer is uploaded even if its index has not changed.
     */
    private var previousInputFrameIndex = -1 // GL
    private var viewSize = Vec2I(0, 0) // GL

    private val viewPortSize: Vec2I
        get() = viewSize


    /**
     * Input frame index whose QR text was last examined, so the text of one frame is handled at
     * most once.
     */
    private var previewQrIndex: Int = -1

    /**
     * Last QR text handed to qrdelegate. The same text seen again is not reported until a
     * different text has been reported in between.
     */
    override var previewQrText: String = ""

    /**
     * Counts render calls. initialize resets it to 0, and it is the value returned to
     * FRAME_COUNT_REQUEST observers.
     */
    private var frameCount: Int = 0

    private var _frameTargetsTotal = 0
    /**
     * Number of status-3 target instances seen in the current render, reset to 0 at the start of
     * each render.
     */
    private var _currentFrameTargetsTotal = 0

    override var frameTargetsTotal: Int
        get() = _frameTargetsTotal
        set(value) {
            _frameTargetsTotal = value
        }

    private var _videoRenderers = ArrayList<VideoRenderer>()

    override var videoRenderers: ArrayList<VideoRenderer>
        get() = _videoRenderers
        set(value) {
            _videoRenderers = value
        }

    /**
     * Cleared at the start of every render and filled with the last six characters of each tracked
     * name. For example, "poster123456" gives "123456", while a name of four characters is kept
     * whole because of max(0, ...).
     */
    val trackedMarkerNames: MutableList<String> = ArrayList()

    /**
     * Registers this object as the shared controller. If ct is not a LifecycleOwner, the cast
     * throws and construction fails.
     */
    init {
        trackers = ArrayList()
        IGarreTixController.sharedInstance = this
        // Отвечаем на запрос номера текущего кадра
        AppConstants.FRAME_COUNT_REQUEST.weakObserve(ct as LifecycleOwner) {
            // A request that is not a mutable map is ignored. Otherwise the current frame number
            // is written into it under FRAME_COUNT_KEY, for the requester to read back.
            val map = it as? MutableMap<Any?, Any?> ?: return@weakObserve
            map[AppConstants.FRAME_COUNT_KEY] = frameCount
        }
    }


    companion object {
        @JvmStatic
        val TAG = "CameraAR-ear"

        /**
         * Lives in the companion, so one flag covers every controller instance. After one instance
         * initializes, another's initialize returns true at once, and dispose on any instance
         * clears it.
         */
        private var isInitialized = false

        /** Answers a FRAME_COUNT_REQUEST: writes the controller's frame number into the map passed. */
        @JvmStatic
        fun putFrameCount(ctrl: GarreTix44Controller, request: Any?) {
            val map = request as? MutableMap<Any?, Any?> ?: return
            map[AppConstants.FRAME_COUNT_KEY] = ctrl.frameCount
        }

        /** Puts the tracking dot back to its hidden start state. */
        @JvmStatic
        fun resetDotView(view: View) {
            view.clearAnimation()
            view.alpha = 0f
        }
    }

    /**
     * Converts the display rotation code to degrees for the projection calls in render. For
     * example, rotation 1 gives 90, and any value outside 0 to 3 gives 0.
     */
    private fun getScreenOrientation(): Int {
        val rotation = (ct.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        return when (rotation) {
            0 -> 0
            1 -> 90
            2 -> 180
            3 -> 270
            else -> 0
        }
    }

    /**
     * Requires initialize to have created the camera, otherwise it returns false. Only the open
     * result decides whether it continues: the flash and focus results are only logged when
     * opening fails.
     */
    override fun start(): Boolean {

        val localCamera = camera
            ?: return false

        // 2 — фронтальная камера для селфи, 1 — основная
        val isOpenSuccess = localCamera.openWithPreferredType(if (selfieOn) 2 else 1)

        val setFlashSuccess = localCamera.setFlashTorchMode(flashOn)

        val setFocusSuccess = localCamera.setFocusMode(2)


        if (isOpenSuccess) {
            var status = true

            // At this point status reflects only camera.start(). A failure returns before any
            // tracker or the QR scanner is touched.
            status = status and localCamera.start()

            if (status) {
                Log.w(TAG, "GarreTix Camera started successful")
            } else {
                Log.e(TAG, "Camera something went wrong: " + "camera.start()")
                return status
            }

            val trackers = trackers

            if (trackers != null) {
                for (t in trackers) {
                    // A null entry in the list counts as a failed start, and so does any tracker
                    // whose start returns false.
                    status = status and (t?.start() ?: false)
                }
            }

            if (status.not()) {
                Log.e(TAG, "trackers something went wrong: " + "one of the trackers not started!")

                return status
            }

            qrScanner.start()

            // Its result is not combined into the returned status, which covers only the camera
            // and the trackers.
            resumeTracking()

            return status
        }

        Log.e(TAG, "Camera something went wrong: isOpenSuccess: $isOpenSuccess, setFlashSuccess: $setFlashSuccess, setFocusSuccess: $setFocusSuccess")

        return false
    }

    /**
     * A null argument keeps the current setting, so restart(null, true) switches only to the front
     * camera. The result of start is not returned to the caller.
     */
    override fun restart(newFlash: Boolean?, newSelfie: Boolean?) {
        flashOn = newFlash ?: flashOn
        selfieOn = newSelfie ?: selfieOn

        stop()
        start()
    }

    override fun resumeTracking(): Boolean {
        if (isPaused.not())
            return true

        val trackers = trackers ?: return false

        var status = true

        trackers.forEach {
            Log.w(TAG, "tracker.start() status: $status, start tracker: $it this: $this")

            status = status and (it?.start() ?: false)

            Log.w(TAG, "tracker.start() status: $status, end tracker: $it this: $this")
        }

        Log.w(TAG, "qrScanner.start() status: $status, start qrScanner: $qrScanner this: $this")

        status = status and qrScanner.start()

        Log.w(TAG, "qrScanner.start() status: $status, end qrScanner: $qrScanner this: $this")

        isPaused = false
        return status
    }

    /**
     * Stops the camera, then pauses tracking, which posts the lost signals. The trackers and
     * scanner are then stopped again whether or not the pause had already done so, and the result
     * is true in every case.
     */
    override fun stop(): Boolean {
        camera?.stop()

        pauseTracking()

        val trackers = trackers

        if (trackers != null) {
            for (t in trackers)
                t?.stop()
        }

        qrScanner.stop()

        return true
    }

    /**
     * Runs on the GL thread. Clearing both marker lists makes the next render treat every tracked
     * target as newly found, so foundBehaviour fires again for it.
     */
    override fun initGL() {

        Log.w(TAG, "initGL() start (this: $this)")

        recreateContext()

        previewFrameMarkers.clear()
        currentFrameMarkers.clear()

        dotView = (ct as Activity).findViewById(R.id.dot)

        delegate?.OnInitGL()

        Log.w(TAG, "initGL() end (this: $this)")

    }

    /**
     * The old renderer is disposed before the new one is made, so the two never coexist.
     */
    private fun recreateContext() {

        bgRenderer?.dispose()
        bgRenderer = null
        previousInputFrameIndex = -1
        bgRenderer = BGRenderer()
    }

    /**
     * update interpolation magic
     */
    fun updateFade(vr: VideoRenderer?) {

        if (vr == null)
            return;

        val fadeOut = vr.fadeFlag;
        if (fadeOut) {
            if (AppConstants.STATS_ENABLED) {
                // The stats event is posted whenever a fade-in is computed while fade is still
                // exactly 0, which is before the first ramp step has been applied.
                if (vr.fade == 0f) {
                    AppConstants.STATS_EVENT.postValue(mapOf(
                        "idi" to vr.data.meta.id.getIntPartOfQR(),
                        "time" to System.currentTimeMillis(),
                        "type" to 5,
                        "descr" to "First frame ready"
                    ))
                }
            }

            vr.fade = min(vr.renderCallsAfterIn / 20.0f, 1.0f)
        } else {

            vr.fade = 1.0f - min(vr.renderCallsAfterOut / 20.0f, 1.0f)
        }

        // Keeps fade within 0..1 even if a call counter is negative.
        vr.fade = max(min(vr.fade, 1.0f), 0.0f)
    }

    override var scanAnimationStarted: Boolean = false


    /**
     * Returns how many unloads were requested, not how many finished. The unloads go through the
     * scheduler, whose callbacks run when render drains it, and their results are ignored.
     */
    override fun unloadAllMarkers(): Int {
        var unloaded = 0
        val trackers = trackers ?: return unloaded


        val scheduler = scheduler ?: return unloaded

        trackers.forEach {
            if (it == null) return@forEach
            it.targets().forEach { target ->
                unloaded++
                it.unloadTarget(target, scheduler) { _, _ -> }
            }
        }

        return unloaded
    }

    override fun unloadMarker(path: String): Int {
        // Dots are removed the same way loadFromImage builds target names, so the given path
        // matches the loaded target. For example, "cards/a.jpg" becomes "cards/ajpg".
        var name = path.replace(".", "")

        var unloaded = 0
        val trackers = trackers ?: return unloaded


        val scheduler = scheduler ?: return unloaded

        // Every target with a matching name on every tracker is unloaded, so a name loaded on
        // several trackers gives a count above 1.
        trackers.forEach {
            if (it == null) return@forEach
            it.targets().forEach { target ->
                if (target.name() == name) {
                    unloaded++
                    it.unloadTarget(target, scheduler) { _, _ -> }
                }
            }
        }

        return unloaded
    }

    /**
     * Returns silently after dispose or when target creation yields null. Exceptions are logged,
     * not rethrown, so callers cannot tell whether a target was added.
     */
    override fun loadFromImage(tracker: ImageTracker, path: String) {

        val scheduler = scheduler  ?: return

        val name = path.replace(".", "")

        try {
            val target = ImageTarget.createFromImageFile(path, 2, name, "", "", 1f)

            target ?: return

            tracker.loadTarget(target, scheduler) { _, _ -> }

            // Only this local handle is released once the load has been requested, and the load
            // callback result is ignored.
            target.dispose()
        } catch (e: Exception) {
            Log.e(TAG, "load target exception: ${e.stackTraceToString()}")
        }

    }

    /**
     * Its result reflects only the QR scanner stop, because tracker stop results are not checked.
     * lostBehaviour runs only for the renderers of the last handled target instance, since
     * markerRenderers is cleared per instance in render.
     */
    override fun pauseTracking(): Boolean {
        if (isPaused)
            return true

        Log.w(TAG, "GarreTixController pauseTracking() ... $this")

        val trackers = trackers ?: return false

        var status = true

        trackers.forEach {
            Log.w(TAG, "tracker.stop() status: $status, start tracker: $it this: $this")

            it?.stop()

            Log.w(TAG, "tracker.stop() status: $status, end tracker: $it this: $this")

        }

        Log.w(TAG, "qrScanner.stop() status: $status, start qrScanner: $qrScanner this: $this")

        status = status and qrScanner.stop()

        Log.w(TAG, "qrScanner.stop() status: $status, end qrScanner: $qrScanner this: $this")

        synchronized(markerRenderers) {
            for (x in 0 until markerRenderers.size) {
                val videoRenderer = markerRenderers.getOrNull(x)

                videoRenderer?.lostBehaviour()
            }
        }

        // Когда выключается трекинг, должны потеряться все маркеры
        synchronized(previewFrameMarkers) {
            // The signal goes out only when the last render tracked at least one marker, so
            // pausing with nothing in view sends nothing. The marker lists themselves are left as
            // they are.
            if (previewFrameMarkers.size > 0)
            AppConstants.TRACKING_PAUSED_SIGNAL.postValue(null, Lifecycle.State.STARTED)
        }

        isPaused = true

        Log.w(TAG, "GarreTixController pauseTracking() OK $this")
        return status
    }

    /**
     * Runs under a lock on this controller. Video players are released before their renderers,
     * then the background renderer, camera, graph nodes and scheduler. After it, render returns at
     * once and initialize may rebuild the graph.
     */
    override fun dispose() {
        if (isInitialized.not()) {
            Log.w(TAG, "EaseARController want to be disposed but it disposed allready. skip ")
            return
        }

        Log.w(TAG, "EaseARController.dispose ")

        synchronized(this@GarreTix44Controller) {

            trackers?.forEach {
                it?.dispose()
            }

            trackers?.clear()

            if (videoRenderers.size > 0){

                for (i in 0 until videoRenderers.size) {
                    val renderer = videoRenderers[i]
                    // Each player is disposed and its reference nulled before renderer.dispose(),
                    // so the renderer no longer holds a released player.
                    renderer.video?.let { v ->
                        v.dispose()
                        renderer.video = null
                    }

                    renderer.dispose()
                }

                synchronized(videoRenderers) {
                    videoRenderers.clear()
                }
            }

            previewFrameMarkers.clear()

            currentFrameMarkers.clear()

            bgRenderer?.dispose()
            bgRenderer = null

            camera?.dispose()
            camera = null

            throttler?.dispose()
            throttler = null
            inputFrameFork?.dispose()
            inputFrameFork = null
            join?.dispose()
            join = null
            oFrameBuffer?.dispose()
            oFrameBuffer = null
            i2OAdapter?.dispose()
            i2OAdapter = null
            i2FAdapter?.dispose()
            i2FAdapter = null
            outputFrameFork?.dispose()
            outputFrameFork = null
            feedbackFrameFork?.dispose()
            feedbackFrameFork = null


            scheduler?.dispose()
            scheduler = null

            isInitialized = false

            scanAnimationStarted = false
        }


    }

    /**
     * The shared instance is cleared only if it still points here, so a newer controller that
     * replaced it is not dropped by a stale one's finalization.
     */
    protected fun finalize() {
        Log.w("GarreTixController", " onFinalize start")
        if (IGarreTixController.sharedInstance == this)
            IGarreTixController.sharedInstance = null
        dispose()
        Log.w("GarreTixController", " onFinalize end")
    }

    /**
     * Returns true at once while the shared flag is set. When the camera fails to open, it returns
     * false with the flag still unset and the already created nodes kept in their fields.
     */
    override fun initialize(): Boolean {

        if (isInitialized) {
            return true
        }

        frameCount = 0

        val localTrackers = trackers ?: return false

        Log.w(TAG, "GarreTix44Controller.initialize() begin $this")

        if (scheduler == null)
            scheduler = DelayedCallbackScheduler()

        val localCamera = CameraDeviceSelector.createCameraDevice(CameraDevicePreference.PreferObjectSensing)
        camera = localCamera

        throttler = InputFrameThrottler.create()

        // The forks and the join are created with two ports. On the join, input 0 takes the camera
        // output frames and input 1 onward takes the tracker outputs.
        inputFrameFork = InputFrameFork.create(2)

        join = OutputFrameJoin.create(2)

        oFrameBuffer = OutputFrameBuffer.create()

        i2OAdapter = InputFrameToOutputFrameAdapter.create()
        i2FAdapter = InputFrameToFeedbackFrameAdapter.create()


        outputFrameFork = OutputFrameFork.create(2)

        // 1 — основная камера
        val status = localCamera.openWithPreferredType(1)

        localCamera.setSize(Vec2I(1280, 960))
        localCamera.setFocusMode(2)
        localCamera.setAndroidCameraApiType(2)

        if (status.not())
            return status

        val tracker: ImageTracker = ImageTracker.create()

        localTrackers += tracker

        // The image tracker may follow up to five targets at once, or one in the instant-app build
        // as the comment below says.
        var maxTrackers = 5

        val localContext = context ?: MyApp.currentActivity?.get()

        // В быстрой версии отслеживается только один маркер
        if (localContext != null && localContext.isInstantApp) {
            maxTrackers = 1
        }

        Log.w(TAG, "GarreTix44Controller.initialize() maxTrackers ${maxTrackers}, isInstantApp: ${context?.isInstantApp}")

        tracker.setSimultaneousNum(maxTrackers)

        // One output per entry in the tracker list, so feedback frames are fanned out to as many
        // sinks as there are trackers.
        feedbackFrameFork = FeedbackFrameFork.create(localTrackers.size)

        // Соединения

        // 1
        localCamera.inputFrameSource().connect(throttler!!.input())
        // 2
        throttler!!.output().connect(inputFrameFork!!.input())
        // 2.1
        inputFrameFork!!.output(0).connect(i2OAdapter!!.input())
        // 2.1.E
        i2OAdapter!!.output().connect(join!!.input(0))
        // 2.2
        inputFrameFork!!.output(1).connect(i2FAdapter!!.input())
        // 2.2.1
        i2FAdapter!!.output().connect(feedbackFrameFork!!.input())
        // Sums the buffer requirement once per tracker list entry, and the sum feeds the camera
        // buffer capacity below.
        var qq = 0

        localTrackers.forEachIndexed { index, _ ->
            feedbackFrameFork!!.output(index).connect(tracker.feedbackFrameSink())

            // The output of the tracker at list position index goes to join input index + 1,
            // because input 0 is taken by the camera output frames.
            tracker.outputFrameSource().connect(join!!.input(index + 1))

            qq += tracker.bufferRequirement()
        }

        join!!.output().connect(outputFrameFork!!.input())

        outputFrameFork!!.output(0).connect(oFrameBuffer!!.input())

        // Sending each merged output frame back to the feedback adapter's side input lets the next
        // feedback frame carry the previous tracking results.
        outputFrameFork!!.output(1).connect(i2FAdapter!!.sideInput())

        // When render peeks the buffer, its signal output tells the throttler, which ties the rate
        // at which camera frames enter the graph to the rate at which they are consumed.
        oFrameBuffer!!.signalOutput().connect(throttler!!.signalInput())

        // Capacity is the sum of all buffer requirements plus 2 spare. For example, requirements
        // of 1, 1 and 2 plus a tracker sum of 3 give 1 + 1 + 2 + 3 + 2 = 9 camera buffers.
        localCamera.setBufferCapacity(throttler!!.bufferRequirement() + i2FAdapter!!.bufferRequirement() + oFrameBuffer!!.bufferRequirement() + qq + 2)

        isInitialized = true

        if (delegate != null) {
            delegate!!.OnInitialize()
        }

        Log.w(TAG, "GarreTix44Controller.initialize() end $this")

        return true

    }

    /**
     * Runs once per GL frame. It drains the scheduler, clears the screen, and returns after that
     * if no output frame has arrived yet, in which case neither job list runs for that frame.
     */
    override fun render() {
        val scheduler = scheduler ?: return

        frameCount += 1

        // Runs every pending load and unload callback on this thread before the frame is drawn.
        while (scheduler.runOne()) {
        }

        trackedMarkerNames.clear()


        // Only the first render after dispose, or after construction, hides the dot on the UI
        // thread. The flag is reset only in dispose.
        if (scanAnimationStarted.not()) {
            scanAnimationStarted = true

            Log.w(TAG, "EaseARController.render(frame: $frameCount) start animation")

            dotView?.let {
                (ct as Activity).runOnUiThread {
                    it.clearAnimation()
                    it.alpha = 0f
                }
            }
            Log.w(TAG, "EaseARController.render(frame: $frameCount) start animation ok")
        }


        val (viewPortX, viewPortY) = viewPortSize.data

        val screenOrientation: Int = getScreenOrientation()

        GLES20.glViewport(0, 0, viewPortX, viewPortY)

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)


        val frame: OutputFrame = oFrameBuffer?.peek() ?: return

        currentFrameRenderers.clear()
        currentFrameLostMarkers.clear()



        _currentFrameTargetsTotal = 0


        val inputFrame = frame.inputFrame()
        val cameraParameters = inputFrame.cameraParameters()

        val aspectRatio = viewPortX.toFloat() / viewPortY.toFloat()

        val imageProjection = cameraParameters.imageProjection(aspectRatio, screenOrientation, true, false)

        val image = inputFrame.image()
        try {
            val inputFrameIndex = inputFrame.index()

            // The camera image is copied and uploaded only when a new frame has arrived. Peeking
            // the same frame again just redraws the texture already uploaded.
            if (inputFrameIndex != previousInputFrameIndex) {
                val buffer = image.buffer()
                try {
                    if (imageBytes == null || imageBytes!!.size != buffer.size())
                        imageBytes = ByteArray(buffer.size())

                    val data = imageBytes!!

                    buffer.copyToByteArray(data)
                    bgRenderer?.upload(image.format(), image.width(), image.height(), ByteBuffer.wrap(data))

                    // QR scanning happens only on new frames, and only while the host activity
                    // reports that it is ready for UI.
                    if (isQRTrackingStarted()) {
                        qrScanner.scanQR(data, image.width(), image.width(), image.height())
                    }
                } finally {
                    buffer.dispose()
                }

                previousInputFrameIndex = inputFrame.index()
            }

            bgRenderer?.render(imageProjection)

            // transposeCopy turns the row-major GarreTix matrix into the column-major layout GL
            // expects. The near plane is 0.2 and the far plane is 500.
            val projection: Matrix44F = cameraParameters.projection(0.2f, 500.0f, aspectRatio, screenOrientation, false, false).transposeCopy()

            // Used on the left of each pose, as onSwitchCamera is on projection, so its diagonal
            // (-1,1,1,1) negates the pose's first row.
            val cameraCalibration = Matrix44F(-1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)

            val onSwitchCamera = if (selfieOn) Matrix44F(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f) else Matrix44F(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)
            // onSwitchCamera is applied on the left of projection, once per frame. For selfie mode its
            // diagonal (1,-1,1,1) negates the second row. Otherwise it is the identity.
            multiply(onSwitchCamera.data, projection.data, projection.data)

            frame.results().forEachIndexed { _, fInstance ->

                if (fInstance !is ImageTrackerResult) return@forEachIndexed

                fInstance.targetInstances().forEach { instance ->

                    val st = instance.status()

                    // Cleared for every target instance, so after the loop it holds only the
                    // renderers of the instance handled last.
                    markerRenderers.clear()
                    // Only instances with status 3 are counted, posed or drawn.
                    if (st == 3) {
                        _currentFrameTargetsTotal++

                        val target = instance.target() as? ImageTarget
                            ?: return@forEach

                        val name = target.name()
                        // A second instance with the same name in one frame is skipped, so each
                        // name is handled once per render.
                        if (currentFrameMarkers.contains(name).not()) {
                            currentFrameMarkers.add(name)


                            val images = target.images()
                            val first = images[0]

                            val scale = target.scale()

                            // The width is the target scale and the height follows the image's
                            // aspect ratio. For example, scale 1 and an 800 by 600 image give (1,
                            // 0.75).
                            val targetSize = Vec2F(scale, (first.height() * scale) / first.width())

                            // Марекер который не был найден в предыдущем цикле
                            if (previewFrameMarkers.contains(name).not()) {
                                Log.w(TAG, "MARKER FOUND  [frame: $frameCount] $name")

                                // foundBehaviour fires only on the first frame a name appears.
                                // Later frames take the else branch below and only collect the
                                // renderers.
                                for (i in 0 until videoRenderers.size) {
                                    val videoRenderer = videoRenderers[i]
                                    if (videoRenderer.getMarkerName() == name) {

                                        markerRenderers.add(videoRenderer)

                                        if (currentFrameRenderers.contains(videoRenderer).not()) {
                                            currentFrameRenderers.add(videoRenderer)
                                        }

                                        videoRenderer.foundBehaviour()
                                    }
                                }

                            } else {
                                for (i in 0 until videoRenderers.size) {
                                    val videoRenderer = videoRenderers[i]
                                    if (videoRenderer.getMarkerName() == name) {
                                        markerRenderers.add(videoRenderer)

                                        if (currentFrameRenderers.contains(videoRenderer).not()) {
                                            currentFrameRenderers.add(videoRenderer)
                                        }
                                    }
                                }
                            }//Else

                            trackedMarkerNames.add(name.substring(max(0, name.length - 6)))

                            if (markerRenderers.size > 0) {
                                val value = instance.pose()

                                // Transposed into the column-major layout used for projection,
                                // then passed through the calibration matrix.
                                val pose = value.transposeCopy()

                                multiply(cameraCalibration.data, pose.data, pose.data)

                                val renderers = markerRenderers.toList()

                                for (x in 0 until renderers.size) {

                                    val renderer = renderers.getOrNull(x)
                                        ?: continue

                                    renderer.updateLayout(targetSize)

                                    renderer.raycast(projection, pose, targetSize, renderer.layoutM44f)

                                    // Acts only on edges. inBehaviour runs when the raycast starts
                                    // hitting and outBehaviour when it stops, and nothing is
                                    // called while the state is unchanged.
                                    if (renderer.previewRaycastResult.not() && renderer.raycastResult) {
                                        if (renderer.replacedUri != null)
                                            Log.w("CameraAR-raycast", "IN ${renderer.markerNameMd5} (${renderer.tag.name})")

                                        renderer.inBehaviour()

                                    } else if (renderer.previewRaycastResult && renderer.raycastResult.not()) {
                                        if (renderer.replacedUri != null)
                                            Log.w("CameraAR-raycast", "OUT ${renderer.markerNameMd5} (${renderer.tag.name})")

                                        renderer.outBehaviour()
                                    }


                                    if (renderer.tag == VideoRenderer.TAG.DEFAULT || renderer.tag == VideoRenderer.TAG.EFFECT) {
                                        // Обычный видео рендер рисуем, пока он в области или ещё не погас
                                        if ((renderer.raycastResult && renderer.fadeFlag) || renderer.fade > 0.0f) {
                                            // A renderer without a player is skipped entirely for
                                            // this frame.
                                            val video = renderer.video
                                                ?: continue

                                            video.update()

                                            // If the texture is not ready, the renderer is only
                                            // logged: its fade is not advanced and nothing is
                                            // drawn.
                                            if (video.isRenderTextureAvailable()) {
                                                updateFade(renderer)

                                                renderer.render(projection, pose, targetSize, frameCount)
                                            } else {
                                                try {
                                                    Log.w(
                                                        "CameraAR-test",
                                                        "MARKER ${renderer.toString().lastDotSegment()}" +
                                                                " ${renderer.mediaTableItem?.name}/${renderer.data.meta.name} render_texture NOT available" +
                                                                " (isPrepared: ${if (renderer.video?.prepared == true) "Yes" else "No"}" +
                                                                ", fade: ${(renderer.fade * 100).toInt()}%" +
                                                                ", fadeFlag: ${renderer.fadeFlag}" +
                                                                ", callsOut: ${renderer.renderCallsAfterOut})"
                                                    )
                                                } catch (e: Exception) {
                                                    Log.w("CameraAR-test", e.stackTraceToString())
                                                }
                                            }
                                            continue
                                        }
                                    }

                                    // BUTTONS and LAYOUT renderers are drawn on every tracked
                                    // frame. DDD renderers are drawn only while isIn is set.
                                    if (renderer.tag == VideoRenderer.TAG.BUTTONS) {

                                        updateFade(renderer)

                                        renderer.render(projection, pose, targetSize, frameCount)
                                    } else if (renderer.tag == VideoRenderer.TAG.DDD && renderer.isIn) {

                                        updateFade(renderer)

                                        renderer.render(projection, pose, targetSize, frameCount)
                                    } else if (renderer.tag == VideoRenderer.TAG.LAYOUT) {

                                        updateFade(renderer)

                                        renderer.render(projection, pose, targetSize, frameCount)
                                    }
                                }


                            }//Renderers

                            // The images are released only on the path that fetched them, which is
                            // the first instance of a name in this frame.
                            images.forEach { it.dispose() }
                        }//Not Contains
                    } //Status 3

                }//InstanceForEach -> Each by result with instances

                fInstance.dispose()
            }//FrameResults -> Each

            // A name counts as lost when it was tracked in the previous render but is absent now.
            for (x in 0 until previewFrameMarkers.size) {
                val marker = previewFrameMarkers[x]

                if (currentFrameMarkers.contains(marker).not()) {
                    currentFrameLostMarkers.add(marker)
                }
            }

            // Every renderer of a lost marker gets lostBehaviour. The branches differ only in that
            // the last one logs an unprepared video first.
            for (x in 0 until videoRenderers.size) {
                val renderer = videoRenderers[x]

                if (currentFrameLostMarkers.contains(renderer.getMarkerName())) {
                    Log.w(TAG, "MARKER LOST [frame: $frameCount] TAG: ${renderer.tag} ${renderer.getMarkerName()}")

                    if (renderer.video != null && renderer.video!!.prepared) {
                        renderer.lostBehaviour()
                    } else if (renderer.tag == VideoRenderer.TAG.DDD) {
                        renderer.lostBehaviour()
                    } else if (renderer.tag == VideoRenderer.TAG.LAYOUT) {
                        renderer.lostBehaviour()
                    } else {
                        Log.w(TAG, " [frame: $frameCount] <><><><><><><><><><> not prepared Yet. Wait for preparing. ${renderer.getMarkerName()}")
                        renderer.lostBehaviour()
                    }
                }
            }

            if (EasyARX.CALC_TIMES) EasyARX.tickTime("forlosted")

            // qrdelegate must be a QrActivator. Otherwise the cast throws, the catch below logs
            // it, and the signals, list swap and QR hand-off for this frame are skipped.
            val qrProcessing = (qrdelegate as QrActivator).isQrProcessing


            val qrChangeState = this.qrProcessing != qrProcessing

            val someMarkers = currentFrameMarkers.size > 0

            // These two flags are true only on the transitions from some markers to none and from
            // none to some.
            val lostAllMarkers =
                previewFrameMarkers.size > 0 && currentFrameMarkers.size == 0 // только что были да все потерялись
            val foundSomeMarkers =
                previewFrameMarkers.size == 0 && someMarkers

            if(lostAllMarkers)
                AppConstants.markersLostSignal().postValue(null, Lifecycle.State.STARTED)

            // The signal is 1 only when no marker is tracked and no QR is in progress. For
            // example, if markers are tracked and QR processing just stopped, qrChangeState is the
            // only trigger and the last branch posts 0.
            if (lostAllMarkers || foundSomeMarkers || qrChangeState) {
                Log.w(TAG, " onScanningAnim  lostAllMarkers: " + (if (lostAllMarkers) "Yes" else "No") +
                        ", foundSomeMarkers: " + (if (foundSomeMarkers) "Yes" else "No") +
                        ", qrChangeState: " + (if (qrChangeState) "Yes" else "No") +
                        ", someMarkers: " + (if (someMarkers) "Yes" else "No") +
                        ", currentQRProcessing: " + (if (qrProcessing) "Yes" else "No"))

                if (lostAllMarkers && (qrProcessing.not())) {

                    AppConstants.scanAnimationSignal().postValue(1f, Lifecycle.State.STARTED)

                    Log.w(TAG, "GarreTixController render() lostAllMarkers: $lostAllMarkers, foundSomeMarkers: $foundSomeMarkers, currentQRProcessing: $qrProcessing, qrChangeState: $qrChangeState")
                } else {
                    if (foundSomeMarkers || qrProcessing) {

                        AppConstants.scanAnimationSignal().postValue(0f, Lifecycle.State.STARTED)

                        Log.w(TAG, "GarreTixController render() lostAllMarkers: $lostAllMarkers, foundSomeMarkers: $foundSomeMarkers, currentQRProcessing: $qrProcessing, qrChangeState: $qrChangeState")
                    } else {
                        if (!someMarkers && !qrProcessing) {

                            AppConstants.scanAnimationSignal().postValue(1f, Lifecycle.State.STARTED)

                            Log.w(TAG, "GarreTixController render() lostAllMarkers: $lostAllMarkers, foundSomeMarkers: $foundSomeMarkers, currentQRProcessing: $qrProcessing, qrChangeState: $qrChangeState")
                        } else if (someMarkers && qrProcessing.not()) {

                            AppConstants.scanAnimationSignal().postValue(0f, Lifecycle.State.STARTED)

                            Log.w(TAG, "GarreTixController render() lostAllMarkers: $lostAllMarkers, foundSomeMarkers: $foundSomeMarkers, currentQRProcessing: $qrProcessing, qrChangeState: $qrChangeState")
                        }
                    }//else
                }//else
            }//if

            if (EasyARX.CALC_TIMES) EasyARX.tickTime("ScanningAnim stuf")

            this.qrProcessing = qrProcessing

            // This frame's list becomes the previous one. A new list is allocated rather than the
            // old one cleared, because previewFrameMarkers now refers to it.
            previewFrameMarkers = currentFrameMarkers
            currentFrameMarkers = ArrayList()

            var stillRayCasted = false

            // True if any renderer matched this frame has a raycast hit while at least one marker
            // is tracked.
            for (x in currentFrameRenderers.indices) {
                val sRenderer = currentFrameRenderers[x]
                val state = (sRenderer.raycastResult && someMarkers)

                stillRayCasted = stillRayCasted or state // Может быть еще на чем-то есть raycast
            }
            if (EasyARX.CALC_TIMES) EasyARX.tickTime("for stillRayCasted")

            currentFrameRenderers.clear()

            val needChangeDotAlphaState = (stillRayCasted != raycastState)

            raycastState = stillRayCasted

            val needChangeAlpha =
                lostAllMarkers || foundSomeMarkers || needChangeDotAlphaState

            if (needChangeAlpha) {

                // The dot is shown only while markers are tracked and no renderer is hit. For
                // example, someMarkers true and stillRayCasted false give 1 * 1 = 1, and a hit
                // gives 1 * 0 = 0.
                val fState = (if (someMarkers) 1f else 0f) * (if (stillRayCasted) 0f else 1f)

                AppConstants.dotAlphaSignal().postValue(fState, Lifecycle.State.STARTED)
            }
            if (EasyARX.CALC_TIMES) EasyARX.tickTime("needChangeDotAlphaState")


            // The scanner text is examined once per input frame index. It is reported only if it
            // is non-empty and differs from the text reported last.
            if (inputFrame.index() != previewQrIndex) {
                previewQrIndex = inputFrame.index()


                val qrdata = qrScanner.text

                if (qrdata.length > 0 && previewQrText != qrdata) {
                    previewQrText = qrdata

                    Log.w(TAG, "QR код обнаружен $qrdata")

                    qrdelegate?.onResult(qrdata)
                }
            }

            if (EasyARX.CALC_TIMES) EasyARX.tickTime("QR tracking")

        } catch (ex: Exception) {
            Log.e(TAG, "render error $ex\n${ex.stackTraceToString()}")
        } finally {
            // Runs even after an exception in the block above, so the frame, its input frame, the
            // camera parameters and the image are released in every case.
            inputFrame.dispose()
            frame.dispose()
            cameraParameters.dispose()
            image.dispose()
        }

        // The once jobs run in insertion order, and each is removed only after it returns. A job
        // that throws stays in the list, as do all jobs behind it, and the exception leaves
        // render.
        onRenderOnceJobs?.let {
            synchronized(it) {
                while (it.size > 0) {
                    it[0].call()
                    it.removeAt(0)
                }
            }
        }

        // The persistent jobs run under their list lock, with the size read once before the loop.
        val onView = onRenderJobs

        if (onView != null) {

            synchronized(onView) {
                val size = onView.size

                for (x in 0 until size) {
                    onView[x].call()
                }
            }
        }//onView
    }

    /**
     * Creates the list on first use. A callback equal to one already queued is not queued twice.
     */
    override fun addOnceICall(value: Callback) {
        if (onRenderOnceJobs == null)
            onRenderOnceJobs = ArrayList()

        val onView = onRenderOnceJobs

        if (onView != null) {
            synchronized(onView) {

                if (onView.contains(value).not())
                    onView.add(value)
            }
        }//onRender
    }
    /**
     * Creates the list even when called only to remove, and removing an absent callback does
     * nothing.
     */
    override fun removeOnceICall(value: Callback) {
        if (onRenderOnceJobs == null)
            onRenderOnceJobs = ArrayList()

        val onView = onRenderOnceJobs

        if (onView != null) {
            synchronized(onView) {
                if (onView.contains(value)) {
                    onView.remove(value)
                }
            }
        }//onRender
    }
    override fun addICall(value: Callback) {
        if (onRenderJobs == null)
            onRenderJobs = ArrayList()

        val onView = onRenderJobs

        if (onView != null) {
            synchronized(onView) {
                // The logged size is the count the list will reach if the callback is not already
                // present.
                val size = onView.size + 1
                Log.w(TAG, "GarreTixController addICall( $value ) onRenderJobs.size: $size, onRenderJobs: $onView")

                if (onView.contains(value).not()) {
                    onView.add(value)
                }
            }
        }//onRender
    }

    /**
     * Logs the size before removal, and again after it only when the callback was found.
     */
    override fun removeICall(value: Callback) {
        if (onRenderJobs == null)
            onRenderJobs = ArrayList()

        val onView = onRenderJobs

        if (onView != null) {
            synchronized(onView) {
                val size = onView.size

                Log.w(TAG, "GarreTixController removeICall( $value ) onRenderJobs.size: $size, onRenderJobs: $onView")

                if (onView.contains(value)) {
                    onView.remove(value)

                    val size = onView.size
                    Log.w(TAG, "GarreTixController removeICall($value) success: $size")
                }

            }
        }//onRender
    }

    /**
     * Whether any renderer had a raycast hit in the previous render. A change triggers a dot-alpha
     * update even when the marker set itself did not change.
     */
    private var raycastState: Boolean = false

    /**
     * render reads the stored size for glViewport and the aspect ratio. For example,
     * resizeGL(1080, 1920) gives an aspect of 0.5625 and a viewport of (0, 0, 1080, 1920).
     */
    override fun resizeGL(width: Int, height: Int) {
        Log.w(TAG, "GarreTix44Controller.resizeGL($width, $height) <- (${viewSize.data[0]},${viewSize.data[1]}) (this: $this)")

        viewSize = Vec2I(width, height)
        viewport.data[2] = width
        viewport.data[3] = height
    }

    /**
     * QR codes are scanned while the host screen can take one in, i.e. can show the download
     * dialog that follows.
     */
    override fun isQRTrackingStarted(): Boolean {
        // If ct does not implement ActivityHost the result is false, and then render never runs
        // the QR scanner.
        return (this.ct as? QrActivator.ActivityHost)?.isReadyForUi() ?: false
    }
}
