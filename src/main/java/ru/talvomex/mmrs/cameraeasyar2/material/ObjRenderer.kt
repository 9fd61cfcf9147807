/*
 * Loads one OBJ model tied to a marker and draws it with GL. Each render call moves one step
 * through a state machine over ParseState: it gets the archive extracted, starts ObjLoadTask on a
 * CallbackThread to parse it, turns the native parse buffers into one HideViewAction per material
 * slice, and then draws those materials. Every step posts a progress or end event keyed by this
 * renderer's hashCode, and onFrameEvent uses the same key to pick out render requests meant for
 * this renderer. Extraction state sits in one cached Extractor3DModel that is shared with the
 * extraction thread. loadProgress, parseState and stateProgress are written by updateParseProgress
 * and drawMaterials. GL work here needs a current GL context, and destroy undoes what
 * startParsing, drawMaterials and inBehaviour set up.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import com.sun.jna.Pointer
import app.activation.AppConstants
import app.gl.checkGlError
import app.gl.checkGlErrorWithPrefix
import app.gl.logGlErrors
import app.listeners.DispatchRunnable
import app.camera.ar.Extractor3D
import app.camera.ar.FlagFlipObserver1
import app.camera.ar.FlagFlipObserver2
import app.camera.ar.GlDataType
import app.camera.ar.MaterialMapType
import app.camera.ar.ObjLoadTask
import mesh.ParseState
import app.camera.ar.ShaderData
import app.camera.ar.ShaderProgramHandle
import app.camera.ar.SubshaderData
import app.camera.ar.SubshaderHandle
import app.camera.ar.TransformHolder
import mesh.ViewVisibilityAction
import api.model.IndexModel
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getStatParamsMarker
import ru.talvomex.mmrs.cameraeasyar2.material.Extractor3DModel.ExtractStatus
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isMain
import ru.talvomex.mmrs.allSubFiles
import ru.talvomex.mmrs.observeForever
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.setValue
import ru.talvomex.mmrs.removeObserve
import scene.GLMeshTransform
import app.thread.CallbackThread
import app.camera.AnimationRunnable
import app.camera.SignalObserver2
import java.io.File
import java.lang.ref.Reference
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ObjRenderer(data: IndexModel, i: Int) : VideoRenderer(data, i, false) {
    /**
     * Copied into transform.isMirrored on every drawMaterials call. When true, the stored rotation
     * angle and X scale are used as they are; when false, both are negated.
     */
    var mirrored: Boolean = true
    /**
     * render dispatches on this value's ordinal, so reordering ParseState changes which render
     * branch runs.
     */
    var state: ParseState = ParseState.NOT_READY
    /**
     * Holds the rotation, translation, scale, spin speed and scroll observer; drawMaterials
     * rebuilds its m44 from these on every call.
     */
    val transform: TransformHolder = TransformHolder()
    /**
     * Archive path. path + ".txt" and path + ".dir" name the companion file and the folder whose
     * joint presence getExtractionStatus counts as extracted.
     */
    var path: String = ""
    /**
     * Its file name appears in logs and is matched against ignoredNames; initializeMaterials
     * passes it to each MaterialData.
     */
    var filePath: String = ""
    /**
     * Native parse output. It is freed through abc3d_free_obj_buffers and set to null, either in
     * render's PARSED branch after the materials are built or in destroy; the null check means it
     * is freed at most once.
     */
    var parseResult: abc3d.abc3d_obj_buffers_data_t.ByReference? = null
    /**
     * Scanned once in the PARSED branch to find the largest absolute coordinate for auto-scaling.
     */
    var vertexCoords: FloatArray? = null
    /**
     * Replaced as a whole by initializeMaterials. drawMaterials advances each entry by one phase
     * per call.
     */
    var materialRenderers: ArrayList<HideViewAction> = ArrayList()

    init {
        this.tag = VideoRenderer.TAG.DDD
    }

    /**
     * Tears down in this order: signals, native buffers, per-material textures, arrow renderers,
     * then listeners. A null nextState falls back to NOT_READY, so the next render starts loading
     * again. Deleting textures needs the GL context to be current on the calling thread.
     */
    fun destroy(nextState: ParseState?) {
        deinitSignals()
        val nextState = nextState ?: ParseState.NOT_READY
        // Used only to name the model in the log. When no .obj file is found, the archive path is
        // logged instead.
        val parentDir = findObjFile()
        val file = parentDir ?: File(this.path)
        Log.w("CameraAR-gor", "Destroy(" + file.getName() + ") " + this)
        val it = this.parseResult
        if (it != null) {
            abc3d.INSTANCE.abc3d_free_obj_buffers(it)
            this.parseResult = null
            Log.w("CameraAR-gor", "parce result destroyed")
        }
        // Each material loses its data and GL textures and goes back to UNINITIALIZED, the phase
        // that drawMaterials only logs and skips.
        for (r in materialRenderers) {
            r.materialData = null
            for (entry in r.textures.entries) {
                // Wraps the single texture id in a buffer so glDeleteTextures can read it.
                val it = IntBuffer.wrap(intArrayOf(entry.value.textureId)) ?: break
                GLES10.glDeleteTextures(1, it)
                ("MaterialRenderer(" + r.displayName() + ") Try glDeleteTextures(1, " + it.get(0) + ") " + entry.key + ") ").logGlErrors(
                    "CameraAR-gomr",
                    ""
                )
            }
            r.status = HideViewAction.MarkerItem(HideViewAction.MarkerItem.Phase.UNINITIALIZED)
        }

        // GLArrowRenderer.renderers is reached through the class, not this instance, so destroying
        // one ObjRenderer clears the arrows for every instance.
        for (it in GLArrowRenderer.renderers.entries) {
            it.value.destroy()
        }
        GLArrowRenderer.renderers.clear()
        // listenerRegistered lives in the companion object and is shared by all instances.
        // Clearing it lets the next startParsing register loadListener again.
        AppConstants.SIGNAL_MODEL_LOADING.removeObserve(loadListener)
        listenerRegistered = false
        this.state = nextState

        // Stops onFrameEvent render requests for this renderer until drawMaterials or inBehaviour
        // subscribes again.
        AppConstants.SIGNAL_RENDER_REQUEST.removeObserve(readyListener)
    }

    /**
     * Searches path + ".dir" and returns the first sorted entry whose lowercased name ends in
     * ".obj", or null. For example, with path "/m/x.zip" it looks under "/m/x.zip.dir", and it
     * would pick "A.OBJ" before "b.obj" because sorting compares path strings.
     */
    fun findObjFile(): File? {
        for (file in (File("$path.dir")).allSubFiles().sorted()) {
            if (file.name.lowercase(Locale.getDefault()).endsWith(".obj")) {
                return file
            }
        }

        return null
    }

    /**
     * After the superclass has disposed, destroy(null) resets this renderer to NOT_READY.
     */
    override fun dispose() {
        super.dispose()
        destroy(null)
    }

    /**
     * Filled by the first getExtractionStatus call. The same object is later handed to Extractor3D
     * and updated by startParsing, so every reader sees one shared status.
     */
    private var extractionStatus: Extractor3DModel? = null

    /**
     * Builds the status from the file system only once and then returns the cached object, so
     * later changes on disk are seen only through writes to that object. Cases: archive, txt and
     * folder all present leads to an attempt to delete the archive, and ERROR with
     * extract_3d_error_1 if it survives. A leftover archive that is not yet extracted gives
     * NOT_EXTRACTED for a ".zip" path, or ERROR naming the file for "model.rar". No archive with
     * txt and folder present gives EXTRACTED. Nothing present gives UNDEFINED.
     */
    fun getExtractionStatus(): Extractor3DModel {
        val extractionStatus = extractionStatus
        if (extractionStatus != null) return extractionStatus

        val model = Extractor3DModel()
        model.message = ""
        model.status = ExtractStatus.UNDEFINED

        val path = path
        val zipPath = "$path.txt"
        val dirPath = "$path.dir"

        val zipFile = File(path)
        val txtFile = File(zipPath)
        val folder = File(dirPath)

        val isExtracting = model.extracting
        var zipIsNotDeleted = zipFile.exists()
        val txtExists = txtFile.exists()
        val folderExists = folder.isDirectory
        val isExtracted = txtExists && folderExists

        // A finished extraction should leave no archive, so a leftover one is deleted here.
        // Whether it is gone is then read back from disk rather than taken from delete().
        if (!isExtracting && isExtracted && zipIsNotDeleted) {
            try {
                zipFile.delete()
                zipIsNotDeleted = zipFile.exists()
            } catch (e: Exception) {
                Log.w("CameraAR-e3d", "--Extractor3D-- getStatus Remove archive error: ${e.localizedMessage} url: $zipFile")
            }
        }

        // True only when the archive survived the deletion attempt above while the extracted files
        // are present.
        val isError = zipIsNotDeleted && isExtracted && !isExtracting

        Log.w(
            "CameraAR-e3d", "--Extractor3D-- getStatus isExtracting: $isExtracting, " +
                    "zipExists: $zipIsNotDeleted, " +
                    "txtExists: ${txtFile.exists()}, " +
                    "dirExists: $folderExists = isError: $isError (zipExists && isExtracted && !isExtracting), " +
                    "isExtracted: $isExtracted (txtExists && dirExists)" +
                    "\npath:$path"
        )

        // Branch order matters: the error case comes first, then an extraction in progress, then a
        // leftover archive, then a finished extraction.
        val status: Pair<ExtractStatus, String> = when {
            isError -> {
                Log.e(
                    "CameraAR-e3d", "--Extractor3D-- " +
                            "getStatus ERROR " +
                            "(zipIsNotDeleted:$zipIsNotDeleted, isExtracted: $isExtracted, !isExtracting: ${!isExtracting}) " +
                            "(Archive file is not removed)"
                )

                Pair(ExtractStatus.ERROR, getLocalizedString("extract_3d_error_1"))
            }

            isExtracting -> Pair(ExtractStatus.EXTRACTING, "")
            // Only a leftover archive whose path ends in ".zip" counts as extractable. Any other
            // name becomes an error whose message includes the file name.
            zipIsNotDeleted -> if (!path.endsWith(".zip")) {
                Log.w(
                    "CameraAR-e3d", "--Extractor3D-- " +
                            "getStatus ERROR (Archive file has the wrong extension (it should be only \".zip\") found \"${zipFile.name}\")"
                )
                Pair(
                    ExtractStatus.ERROR,
                    getLocalizedString("extract_3d_error_2") + " " + getLocalizedString("found") + " \"${zipFile.name}\""
                )
            } else {
                Pair(ExtractStatus.NOT_EXTRACTED, "")
            }

            isExtracted -> Pair(ExtractStatus.EXTRACTED, "")
            else -> Pair(ExtractStatus.UNDEFINED, "")
        }

        model.message = status.second
        model.status = status.first

        // Cached so that render, startParsing and the extraction thread all work on this one
        // object.
        this.extractionStatus = model

        return model
    }

    /**
     * On marker detection, this posts the marker statistics and sends ViewVisibilityAction for the
     * previous scroll observer to the main looper. It then installs a new SignalObserver2 on the
     * transform and dispatches it through DispatchRunnable, also on the main looper.
     */
    override fun foundBehaviour() {
        Log.w("CameraAR-gor", "MARKER ${mediaTableItem?.name} FOUND")

        val data = data
        "MARKER_FOUND".postValue(data.getStatParamsMarker(arMapIndex))

        val transform = transform
        val scrollObserver = transform.scrollObserver

        Handler(Looper.getMainLooper()).post(
            ViewVisibilityAction(
                scrollObserver,
                0
            )
        )
        // The observer is swapped in before dispatch so that lostBehaviour later finds and
        // releases this new one.
        val newObserver: Observer<Any> = SignalObserver2(3, transform)
        transform.scrollObserver = newObserver

        Log.w("CameraAR-gmt", "initScrollEvent(observer: $newObserver)")
        Handler(Looper.getMainLooper()).post(DispatchRunnable(6, newObserver))
    }

    /**
     * Acts only in NOT_READY, so once it has changed the state, later calls from render do
     * nothing. It registers loadListener at most once across all instances, then chooses the next
     * state from the cached extraction status. UNDEFINED or NOT_EXTRACTED starts Extractor3D on a
     * new thread, EXTRACTING waits, EXTRACTED starts ObjLoadTask, and ERROR stops.
     */
    fun startParsing(path: String) {
        if (state == ParseState.NOT_READY) {
            if (!listenerRegistered) {
                listenerRegistered = true
                AppConstants.SIGNAL_MODEL_LOADING.observeForever(loadListener)
            }

            // This status comes from the cached object, so a file change on disk after the first
            // getExtractionStatus call is not seen here.
            when (getExtractionStatus().status) {
                ExtractStatus.UNDEFINED,
                ExtractStatus.NOT_EXTRACTED -> {
                    Log.w("CameraAR-gor", "Extractor3D status: ${getExtractionStatus().status} -> extracting ($path)")
                    state = ParseState.EXTRACTING
                    val model = getExtractionStatus()
                    // Marked EXTRACTING before the thread starts, so render's EXTRACTING branch
                    // only polls and never launches a second Extractor3D.
                    model.status = ExtractStatus.EXTRACTING
                    Log.w("CameraAR-e3d", "--Extractor3D-- extractAsync... path: \"$path\"")

                    // Priority 4 is one step below Thread.NORM_PRIORITY (5). The thread receives
                    // the shared cached model.
                    Thread(Extractor3D(model, path)).apply { priority = 4 }.start()
                }

                ExtractStatus.EXTRACTING -> {
                    state = ParseState.EXTRACTING
                }

                ExtractStatus.EXTRACTED -> {
                    state = ParseState.PARSING

                    // Parsing runs off this thread. render's PARSED branch later picks up
                    // parseResult.
                    CallbackThread(ObjLoadTask(this)).start()
                }

                ExtractStatus.ERROR -> {
                    state = ParseState.ERROR
                }

                else -> {}
            }
        }
    }

    /**
     * Routes each SIGNAL_RENDER_REQUEST value to onFrameEvent with this renderer as owner. It is
     * subscribed once all materials have finished, or in inBehaviour when textures are already
     * ready, and it is removed in destroy.
     */
    val readyListener: Observer<Any> = Observer { onFrameEvent(this, it) }

    /**
     * Used as both projection and view when onFrameEvent renders outside the normal camera frame.
     */
    val identityMatrix: Matrix44F = Matrix44F(
        1.0F, 0.0F, 0.0F, 0.0F,
        0.0F, 1.0F, 0.0F, 0.0F,
        0.0F, 0.0F, 1.0F, 0.0F,
        0.0F, 0.0F, 0.0F, 1.0F
    )

    /**
     * Marker size passed to those onFrameEvent renders.
     */
    val defaultMarkerSize: Vec2F = Vec2F(512.0F, 512.0F)

    /**
     * Each call handles one state step. Most branches post an event carrying the renderer id and
     * loadProgress in percent; for example, loadProgress 0.357 is posted as 35.7.
     */
    override fun render(
        garreTixCameraProjM44: Matrix44F,
        garreTixCameraViewM44: Matrix44F,
        markerSize: Vec2F,
        controllerFrame: Int
    ) {
        // Stored first so that onFrameEvent can skip a request for the frame that was already
        // drawn.
        this.controllerFrame = controllerFrame
        val fileName = File(filePath).name

        // states are matched by their declaration order, as logged below
        when (state.ordinal) {
            // NOT_READY: starts extraction or parsing through startParsing and reports that
            // loading has started.
            0 -> {
                Log.w("CameraAR-gor", "GLObjRenderer($fileName, $this) render(), state: NOT_READY ")

                startParsing(path)

                "3DPARSING_STARTED".postValue(linkedMapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)
            }

            // EXTRACTING: polls the cached extraction model shared with the extraction thread. It
            // moves to PARSING once the model reports EXTRACTED, or to ERROR on failure.
            1 -> {
                when (getExtractionStatus().status) {
                    ExtractStatus.UNDEFINED -> {
                        Log.w("CameraAR-gor", "GLObjRenderer($fileName) render(), state: EXTRACTING, UNDEFINED")

                        startParsing(path)

                        "3DPARSING_STARTED".postValue(linkedMapOf(
                                Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                                Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                            ), Lifecycle.State.STARTED)
                    }

                    ExtractStatus.NOT_EXTRACTED -> {
                        Log.w("CameraAR-gor", "GLObjRenderer($fileName) render(), state: EXTRACTING, NOT_EXTRACTED")

                        startParsing(path)

                        "3DPARSING_STARTED".postValue(linkedMapOf(
                                Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                                Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                            ), Lifecycle.State.STARTED)
                    }

                    ExtractStatus.EXTRACTING -> {
                        Log.w("CameraAR-gor", "GLObjRenderer($fileName) render(), state: EXTRACTING, EXTRACTING")
                        "3DPARSING_CONTINUE".postValue(mapOf(
                                Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                                Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                            ), Lifecycle.State.STARTED)
                    }

                    ExtractStatus.EXTRACTED -> {
                        Log.w("CameraAR-gor", "GLObjRenderer($fileName) render(), state: EXTRACTING, EXTRACTED")

                        // Same transition as the EXTRACTED case in startParsing: parsing runs on a
                        // CallbackThread.
                        state = ParseState.PARSING

                        CallbackThread(ObjLoadTask(this)).start()

                        "3DPARSING_STARTED".postValue(linkedMapOf(
                                Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                                Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                            ), Lifecycle.State.STARTED)
                    }

                    ExtractStatus.ERROR -> {
                        Log.w("CameraAR-gor", "GLObjRenderer($fileName) render(), state: EXTRACTING, ERROR")
                        // The error message posted below is the localized text that
                        // getExtractionStatus stored in the cached model.
                        state = ParseState.ERROR

                        "3DPARSING_ERROR".postValue(mapOf(
                                Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                                Pair(AppConstants.KEY_ERROR_MESSAGE, getExtractionStatus().message)
                            ), Lifecycle.State.STARTED)
                    }

                    else -> {}
                }
            }

            // PARSING: only reports progress. The stage and progress fields come from
            // updateParseProgress, and "%.2f" formats with the default locale, for example
            // "35.70".
            2 -> {
                val progress = String.format("%.2f", loadProgress * 100)
                Log.w(
                    "CameraAR-gor",
                    "GLObjRenderer($fileName) render(), state: PARSING ($progress%, state: $parseState, stateProgress: $stateProgress, available memory: ${availMemory.humanReadableByteCount()})"
                )
                "3DPARSING_CONTINUE".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)
            }

            // PARSED: builds the material renderers, draws once, moves to READY, auto-scales the
            // model, then frees the native parse buffers.
            3 -> {
                Log.w("CameraAR-gor", "GLObjRenderer($fileName, $this) render(), state: PARSED")

                // Without a parse result, the state stays PARSED and this call ends.
                val parseResult = parseResult ?: return

                initializeMaterials(parseResult, filePath)

                drawMaterials(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)

                state = ParseState.READY

                // Finds the largest absolute value over all coordinates. For example, [-40, 12,
                // 35] gives maxValue 40 and scale 0.7/40 = 0.0175, which is posted to the main
                // thread via AnimationRunnable. A model whose extent is below 10 keeps its size.
                vertexCoords?.let { coords ->
                    val maxValue = coords.fold(0F) { max, v -> if (abs(v) > max) abs(v) else max }
                    if (maxValue == 0f || maxValue < 10) {
                        Log.w(
                            "CameraAR-gor",
                            "GLObjRenderer(${filePath}) gpuAutoScaleToMaxSize() skipped because maxValue($maxValue) lower then 10.0"
                        )
                    } else {
                        val scale = 0.7F / maxValue

                        Handler(Looper.getMainLooper()).post(
                            AnimationRunnable(
                                scale,
                                this,
                                2
                            )
                        )
                    }
                }

                // Native memory is released right after the materials are built. destroy then
                // skips its own free because parseResult is null.
                val buffers = this.parseResult
                if (buffers != null) {
                    abc3d.INSTANCE.abc3d_free_obj_buffers(buffers)
                    this.parseResult = null
                    Log.w("CameraAR-gor", "parce result destroyed")
                }

                "3DPARSING_CONTINUE".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)
            }

            // Posts progress and draws; drawMaterials moves the state on once every material has
            // finished.
            4 -> {
                "3DPARSING_CONTINUE".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)

                drawMaterials(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)
            }

            // Draws without posting any event.
            5 -> {
                drawMaterials(garreTixCameraViewM44, garreTixCameraProjM44, markerSize, fade)
            }

            // ERROR: reports the end on every call. The log suffix only notes whether the file
            // name is listed in ignoredNames.
            6 -> {
                val reinitWarnings = if (fileName !in ignoredNames) "" else " -> state NOT_READY (because ignoreMemoryWarnings is true)"
                Log.w("CameraAR-gor", "GLObjRenderer($fileName, $this) render(), state: ERROR$reinitWarnings")

                "3DPARSING_END".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)
            }

            7 -> {
                "3DPARSING_END".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)

                // For a file listed in ignoredNames, the state goes back to NOT_READY, so the next
                // call starts loading again.
                if (fileName in ignoredNames) {
                    state = ParseState.NOT_READY
                }
            }

            // CANCELING: reports the end once and then moves to CANCELED.
            8 -> {
                Log.w("CameraAR-gor", "GLObjRenderer($fileName, $this) render(), state: CANCELING")

                "3DPARSING_END".postValue(mapOf(
                        Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                        Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                    ), Lifecycle.State.STARTED)

                state = ParseState.CANCELED
            }

            else -> {}
        }
    }

    var dirty: Boolean = false
    /**
     * On marker entry, this marks the transform as in view and subscribes readyListener. The
     * subscription is kept only when textures are already ready; otherwise drawMaterials
     * subscribes it once all materials have finished.
     */
    override fun inBehaviour() {
        Log.w("CameraAR-gor", "MARKER ${mediaTableItem?.name} IN")
        super.inBehaviour()
        transform.inView = true

        AppConstants.SIGNAL_RENDER_REQUEST.observeForever(readyListener)

        if (state != ParseState.TEXTURE_READY) {
            AppConstants.SIGNAL_RENDER_REQUEST.removeObserve(readyListener)
        }
    }

    /**
     * Rebuilds the model matrix from transform and decays the spin. It then advances each material
     * one phase, drawing those whose phase allows it, and finally counts finished materials to
     * either switch to TEXTURE_READY or update loadProgress. fade is passed on as the ALPHA
     * uniform. Must run with the GL context current.
     */
    fun drawMaterials(viewM44: Matrix44F, projM44: Matrix44F, markerSize: Vec2F, fade: Float) {
        renderCallsAfterIn++
        renderCallsAfterOut++

        transform.isMirrored = mirrored

        val it = transform
        val m44 = it.m44
        // The matrix is built in this order: identity, a fixed rotate call, the stored rotation,
        // translation, scale, then transpose.
        identity(m44)
        rotate(it.m44, 1F, 0F, 0F, 1.5707964F)
        val rotation = it.rotation
        rotate(
            it.m44,
            rotation[0], rotation[1], rotation[2],
            if (it.isMirrored) rotation[3] else -rotation[3]
        )
        val translation = it.translation
        translate(m44, translation[0], translation[1], translation[2])
        val scale = it.scale
        // When not mirrored, the X scale is negated, just as the rotation angle above is. For
        // example, scale [2, 2, 2] becomes [-2, 2, 2].
        val scaleError = scale(
            m44,
            if (it.isMirrored) scale[0] else -scale[0],
            scale[1], scale[2]
        )
        transpose(m44)
        // A nonzero result from scale is only logged. Drawing continues with whatever m44 holds.
        if (scaleError != 0) {
            Log.e("CameraAR-gmt", "--GLMeshTransform-- updateM44 fail m44 is nil error: $scaleError")
        }

        // Negated: the spin changes the angle only when transform.manualRotate is false.
        val manualRotate = !it.manualRotate
        // Spin speed drops by 15% per call until it falls below 1e-6. For example, 0.2 becomes
        // 0.17 and adds 0.17/π ≈ 0.054 to the angle. wasScrolling is shared through
        // TransformHolder and tells whether the spin is still active.
        if (abs(it.rotationSpeed) > 1.0e-06f) {
            it.rotationSpeed = (it.rotationSpeed * 0.85).toFloat()
            if (manualRotate) rotation[3] = (rotation[3] + it.rotationSpeed / Math.PI).toFloat()
            TransformHolder.wasScrolling = true
        } else {
            TransformHolder.wasScrolling = false
        }

        if (debugMode) {
            GLArrowRenderer.get("1").draw(
                viewM44.data, projM44.data, true
            )
        }

        // Multiplies the model matrix with the view matrix in place in it.m44. Each material
        // receives this product as its TRANS uniform.
        multiply(it.m44, viewM44.data, it.m44)

        // GLMeshTransform.prepare runs only once every material has finished.
        if (state == ParseState.TEXTURE_READY) {
            GLMeshTransform.prepare()
        }

        // The labelled run block lets return@render skip only the current material; the loop then
        // continues with the next one.
        for (renderer in materialRenderers) {
            val m44Data = it.m44
            val projData = projM44.data
            run render@{
                // material phases are matched by their declaration order, as logged below
                when (renderer.status.phase.ordinal) {
                    0 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: UNINITIALIZED -> exit"
                        )
                    }

                    // Uploads the vertex data here when initMaterial could not, because it ran off
                    // the main thread or the material was not yet initialized.
                    2 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: INITIALIZED -> uploadBuffer()"
                        )
                        renderer.uploadBuffer()
                    }

                    3 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: BUFFER_LOADING -> exit"
                        )
                    }

                    // Buffer ready: texture loading starts here, and the following calls wait in
                    // the loading phases.
                    4 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: BUFFER_READY"
                        )
                        renderer.loadTextures()
                    }

                    5 -> {
                        val name = renderer.displayName()
                        val isMain = if (Thread.currentThread().isMain) "Yes" else "No"
                        // loadingTextures must not be empty in this phase, or [0] throws.
                        val first = renderer.status.loadingTextures[0].name
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer($name) render(isMain: $isMain), status: TEXTURE_LOADING($first), 0), ${renderer.status.loadingTextures.size})) -> wait"
                        )
                    }

                    6 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: TEXTURE_LOADING_DEFAULT -> wait"
                        )
                    }

                    // Uploads each queued bitmap that has no GL id yet. After upload the bitmap is
                    // recycled and set to null, so later passes do nothing for it. Mipmaps are
                    // built only when the min filter is GL_LINEAR_MIPMAP_LINEAR.
                    7 -> {
                        val textures = renderer.textures
                        for (texture in renderer.status.loadingTextures) {
                            val textureId = texture.textureId
                            val name = texture.name
                            if (textureId != 0) {
                                Log.w("CameraAR-gomr", "Skip uploading texture again. TextureId: $textureId, name: $name")
                            } else {
                                val bitmap = texture.bitmap
                                if (bitmap != null) {
                                    val buffer = IntBuffer.wrap(intArrayOf(0))
                                    if (buffer != null) {
                                        GLES20.glGenTextures(1, buffer)
                                        textures[name]?.textureId = buffer.get(0)
                                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buffer.get(0))
                                        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0)
                                        // origin supplies the min and mag filters, and offset
                                        // supplies the S and T wrap modes.
                                        val filter = texture.origin
                                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter[0])
                                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter[1])
                                        val wrap = texture.offset
                                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap[0])
                                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap[1])
                                        bitmap.recycle()
                                        texture.bitmap = null
                                        if (filter[0] == GLES20.GL_LINEAR_MIPMAP_LINEAR) {
                                            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
                                        }
                                        Log.w(
                                            "CameraAR-gomr",
                                            "uploadTextureToTheGPU(${renderer.displayName()}) TextureId: ${texture.textureId}, name: $name complete"
                                        )
                                    }
                                }
                            }
                        }
                        // The phase moves to READY only when every texture in the map has a GL id.
                        // An empty map moves to READY at once.
                        if (textures.isNotEmpty()) {
                            var pending = 0
                            for (entry in textures.entries) {
                                if (entry.value.textureId == 0) {
                                    pending++
                                }
                            }
                            if (pending > 0) return@render
                        }
                        renderer.status = HideViewAction.MarkerItem(HideViewAction.MarkerItem.Phase.READY)
                    }

                    // Builds the shader program on first use, then binds the buffer, attributes,
                    // textures and uniforms and draws. A GL error along the way skips this
                    // material for the current call. Returns early when materialData is null, as
                    // it is after destroy.
                    8 -> {
                        val materialData = renderer.materialData ?: return@render
                        val textures = renderer.textures
                        if (renderer.program == null) {
                            Log.w(
                                "CameraAR-gomr",
                                "MaterialRenderer(${renderer.displayName()}) initProgramm() shader (textures: $textures))"
                            )
                            val data = renderer.materialData
                            if (data != null) {
                                val factory = MtlMaterialFactory()
                                // illumModel -1 selects the built-in shader pair: a position and a
                                // texcoord attribute, and a diffuse texture whose alpha is
                                // multiplied by the alpha uniform. Any other value goes to
                                // MtlMaterialFactory together with the loaded textures.
                                val shaderType = data.illumModel
                                val shaderData: ShaderData = when (shaderType) {
                                    -1 -> {
                                        // Each attribute layout is [first float, float count]
                                        // within one interleaved vertex. coord takes floats 0 to 2
                                        // and texcoord floats 3 and 4, so texcoord starts 12 bytes
                                        // in.
                                        val vertex = SubshaderData(
                                            "fallback vertex",
                                            "\nuniform mat4 trans;\nuniform mat4 proj;\nattribute vec3 coord;\nattribute vec2 texcoord;\nvarying vec2 vtexcoord;\nvoid main(void)\n{\n    vtexcoord = texcoord;\n    gl_Position = proj*trans*vec4(coord, 1.0);\n}\n",
                                            mapOf(
                                                Pair("coord", intArrayOf(0, 3)),
                                                Pair("texcoord", intArrayOf(3, 2))
                                            ),
                                            mapOf(
                                                Pair(MtlProperty.TRANS, GlDataType.FLOAT_44),
                                                Pair(MtlProperty.PROJ, GlDataType.FLOAT_44)
                                            )
                                        )
                                        val fragment = SubshaderData(
                                            "fallback fragment",
                                            "\n#ifdef GL_ES\nprecision highp float;\n#endif\nvarying vec2 vtexcoord;\nuniform sampler2D map_Kd;\nuniform float alpha;\nvoid main(void)\n{\n    vec4 c = texture2D(map_Kd, vec2(vtexcoord.x, 1.0 - vtexcoord.y));\n    c.a *= alpha;\n    gl_FragColor = c;\n}\n",
                                            LinkedHashMap(),
                                            mapOf(
                                                Pair(MtlProperty.ALPHA, GlDataType.FLOAT_11),
                                                Pair(MtlProperty.TEXTURE_DIFFUSE, GlDataType.SAMPLER_2D_A0)
                                            )
                                        )
                                        ShaderData("fallback", 44, vertex, fragment)
                                    }

                                    else -> factory.createMaterial(shaderType, textures)
                                }
                                renderer.shader = shaderData
                                val programId = GLES20.glCreateProgram()
                                val vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
                                val fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
                                val vertex = shaderData.vertex
                                val vertexSource = vertex.source
                                val fragment = shaderData.fragment
                                val fragmentSource = fragment.source
                                GLES20.glShaderSource(vertexShader, vertexSource)
                                GLES20.glCompileShader(vertexShader)
                                // A nonzero result from checkGlErrorWithPrefix is treated as
                                // failure. It leaves program null, which triggers the cleanup
                                // further down.
                                if ("MaterialRenderer(${renderer.displayName()}) initProgramm() compile vertex shader ".checkGlErrorWithPrefix(
                                        ""
                                    ) == 0
                                ) {
                                    GLES20.glShaderSource(fragmentShader, fragmentSource)
                                    GLES20.glCompileShader(fragmentShader)
                                    if ("MaterialRenderer(${renderer.displayName()}) initProgramm() compile fragment shader ".checkGlErrorWithPrefix(
                                            ""
                                        ) == 0
                                    ) {
                                        GLES20.glAttachShader(programId, vertexShader)
                                        GLES20.glAttachShader(programId, fragmentShader)
                                        GLES20.glLinkProgram(programId)
                                        if ("MaterialRenderer(${renderer.displayName()}) initProgramm() link programm ".checkGlErrorWithPrefix(
                                                ""
                                            ) == 0
                                        ) {
                                            // The shaders can be deleted once the program is
                                            // linked, because GL keeps them while they are
                                            // attached.
                                            GLES20.glDeleteShader(vertexShader)
                                            GLES20.glDeleteShader(fragmentShader)
                                            // Made current so that the glUniform1i calls below set
                                            // sampler units on this program.
                                            GLES20.glUseProgram(programId)
                                            Log.w(
                                                "CameraAR-gomr",
                                                "MaterialRenderer(${renderer.displayName()}) initProgramm() programm info: \"${GLES20.glGetProgramInfoLog(programId)}\""
                                            )
                                            val vertexHandle = SubshaderHandle("vertex", LinkedHashMap(), LinkedHashMap())
                                            val fragmentHandle = SubshaderHandle("fragment", LinkedHashMap(), LinkedHashMap())
                                            val handle = ShaderProgramHandle()
                                            handle.vertex = vertexHandle
                                            handle.fragment = fragmentHandle
                                            handle.programId = programId
                                            // Locations of every declared attribute and uniform
                                            // are cached in the handle. A name that is not active
                                            // in the linked program yields -1.
                                            for (key in vertex.attributes.keys) {
                                                vertexHandle.attributeLocations[key] = GLES20.glGetAttribLocation(programId, key)
                                            }
                                            val vertexUniforms = vertex.uniforms
                                            for (entry in vertexUniforms.entries) {
                                                (vertexHandle.uniformLocations as MutableMap<MtlProperty, Int>)[entry.key] =
                                                    GLES20.glGetUniformLocation(programId, entry.key.key)
                                            }
                                            for (key in fragment.attributes.keys) {
                                                fragmentHandle.attributeLocations[key] = GLES20.glGetAttribLocation(programId, key)
                                            }
                                            val fragmentUniforms = fragment.uniforms
                                            for (entry in fragmentUniforms.entries) {
                                                (fragmentHandle.uniformLocations as MutableMap<MtlProperty, Int>)[entry.key] =
                                                    GLES20.glGetUniformLocation(programId, entry.key.key)
                                            }
                                            // Each sampler's unit is the value of its GlDataType.
                                            // The draw path below uses that same value to choose
                                            // GL_TEXTURE0 + unit, so a sampler and its texture
                                            // meet on one unit.
                                            val mapTypes = MaterialMapType.values()
                                            val uniformTypes = vertexUniforms + fragmentUniforms
                                            val uniformLocations = vertexHandle.uniformLocations + fragmentHandle.uniformLocations
                                            // bind every sampler uniform to its texture unit
                                            for (mapType in mapTypes) {
                                                val value = mapType.keyword
                                                // first() throws when no MtlProperty has this name.
                                                // Every MaterialMapType value must therefore match
                                                // some MtlProperty.key.
                                                val variable = MtlProperty.values().first { v -> v.key == value }
                                                val location = uniformLocations[variable] ?: continue
                                                val type = uniformTypes[variable] ?: continue
                                                Log.w(
                                                    "CameraAR-gomr",
                                                    "MaterialRenderer(${renderer.displayName()}) initProgramm() binding sampler2D shader var \"$variable\"(location: $location) to unit: GL_TEXTURE$type)"
                                                )
                                                GLES20.glUniform1i(location, type.value)
                                            }
                                            // Stored even when the final error check fails; only
                                            // the failures above leave the program null.
                                            renderer.program = handle
                                            if ("MaterialRenderer(${renderer.displayName()}) initProgramm() ".checkGlErrorWithPrefix(
                                                    ""
                                                ) == 0
                                            ) {
                                                Log.w(
                                                    "CameraAR-gomr",
                                                    "MaterialRenderer(${renderer.displayName()}) initProgramm() OK"
                                                )
                                            }
                                        }
                                    }
                                }
                                // Every failure above leaves program null, so the program and both
                                // shaders are deleted. The next call retries the whole build
                                // because program is still null.
                                if (renderer.program == null) {
                                    GLES20.glDeleteProgram(programId)
                                    GLES20.glDeleteShader(vertexShader)
                                    GLES20.glDeleteShader(fragmentShader)
                                }
                            }
                        }
                        val program = renderer.program
                        if (program != null) {
                            GLES20.glUseProgram(program.programId)
                        }
                        // Depth testing is on and face culling is off, so both sides of each face
                        // are drawn. Blending uses source alpha over destination.
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
                        GLES20.glDisable(GLES20.GL_CULL_FACE)
                        GLES20.glEnable(GLES20.GL_BLEND)
                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
                        // A negative id means the vertex buffer was never uploaded; the material
                        // is skipped for this call.
                        if (renderer.vertexBuffer < 0) {
                            Log.w(
                                "CameraAR-gomr",
                                "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), vertex buffer not initialized: ${renderer.vertexBuffer})"
                            )
                            return@render
                        }
                        // Any index buffer is unbound, because drawing uses glDrawArrays over the
                        // vertex buffer alone.
                        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.vertexBuffer)
                        if ("MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), After glBindBuffer:\n".checkGlErrorWithPrefix(
                                ""
                            ) > 0
                        ) return@render

                        val shader = renderer.shader
                        if (shader != null) {
                            val programHandle = renderer.program
                            if (programHandle != null) {
                                val stride = shader.strideInBytes
                                // The byte offset is the layout's first float index times 4. For
                                // example, texcoord [3, 2] gives offset 12 and 2 components, read
                                // with the shader's stride. The attribute array is enabled even
                                // when the layout lookup fails.
                                for (entry in programHandle.vertex.attributeLocations.entries) {
                                    val key = entry.key
                                    val location = entry.value.toInt()
                                    GLES20.glEnableVertexAttribArray(location)
                                    val layout = shader.vertex.attributes[key] ?: continue
                                    val offset = layout[0] * 4
                                    GLES20.glVertexAttribPointer(location, layout[1], GLES20.GL_FLOAT, false, stride, offset)
                                }
                            }
                        }
                        if ("MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), After setAttributes: ".checkGlErrorWithPrefix(
                                ""
                            ) > 0
                        ) return@render

                        val textureShader = renderer.shader
                        if (textureShader != null) {
                            // Each texture is bound to GL_TEXTURE0 plus its sampler's unit; for
                            // example, value 1 binds to GL_TEXTURE1. A unit of 32 or more ends the
                            // loop, because GLES names units only up to GL_TEXTURE31.
                            for (entry in textures.entries) {
                                val key = entry.key
                                // Every key in the textures map must be a MtlProperty.key, or
                                // first() throws.
                                val variable = MtlProperty.values().first { v -> v.key == key }
                                // A texture with no sampler in the fragment shader is skipped, and
                                // binding continues with the later entries.
                                val type = textureShader.fragment.uniforms[variable] ?: continue
                                val unit = type.value
                                if (unit >= 32) break
                                val textureId = entry.value.textureId
                                GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0)
                                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
                            }
                        }
                        if ("MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), After setTextures: ".checkGlErrorWithPrefix(
                                ""
                            ) > 0
                        ) return@render

                        // camera position is taken from the inverted model-view matrix
                        val inverse = FloatArray(16)
                        invert(m44Data, inverse)
                        // Uniforms are matched by MtlProperty, and entries the shader does not
                        // declare are ignored. Both camera-position variables receive the same
                        // translation taken from the inverse matrix. The two lights and the
                        // ambient term are fixed.
                        val uniforms: Map<MtlProperty, Any?> = mapOf(
                            Pair(MtlProperty.PROJ, projData),
                            Pair(MtlProperty.TRANS, m44Data),
                            Pair(MtlProperty.ALPHA, fade),
                            Pair(MtlProperty.COLOR_DIFUSE, materialData.diffuse),
                            Pair(MtlProperty.COLOR_AMBIENT, materialData.ambient),
                            Pair(MtlProperty.COLOR_SPECULAR, materialData.specular),
                            Pair(MtlProperty.DISSOLVE, materialData.dissolve),
                            Pair(MtlProperty.DISSOLVE_HALO, materialData.dissolveHalo),
                            Pair(MtlProperty.OPTICAL_DENSITY, materialData.refractionIndex),
                            Pair(MtlProperty.SPECULAR_HIGHLIGHTS, materialData.shininess),
                            Pair(MtlProperty.CAMERA_POSITION, floatArrayOf(inverse[12], inverse[13], inverse[14])),
                            Pair(MtlProperty.CAMERA_VPOSITION, floatArrayOf(inverse[12], inverse[13], inverse[14])),
                            Pair(MtlProperty.LIGHT_COLOR0, floatArrayOf(1.0F, 1.0F, 1.0F)),
                            Pair(MtlProperty.LIGHT_DIRECTION0, floatArrayOf(0.0F, -1.0F, -1.0F)),
                            Pair(MtlProperty.SHADOW_INTENSITY0, 0.8F),
                            Pair(MtlProperty.LIGHT_COLOR1, floatArrayOf(0.25F, 0.25F, 0.25F)),
                            Pair(MtlProperty.LIGHT_DIRECTION1, floatArrayOf(0.0F, -0.2F, 1.0F)),
                            Pair(MtlProperty.SHADOW_INTENSITY1, 0.3F),
                            Pair(MtlProperty.AMBIENT_LIGHT_INTENSITY, floatArrayOf(0.0F, 0.0F, 0.0F))
                        )
                        // Each uniform the shader declares takes its value from the map above. A
                        // missing value or location skips that uniform. Ordinals 11, 17, 13 and 14
                        // go to glUniform1f, glUniformMatrix4fv, glUniform3f and glUniform4f, and
                        // each value is type-checked before use.
                        val uniformShader = renderer.shader
                        if (uniformShader != null) {
                            val programHandle = renderer.program
                            if (programHandle != null) {
                                val uniformTypes = uniformShader.vertex.uniforms + uniformShader.fragment.uniforms
                                val uniformLocations = programHandle.vertex.uniformLocations + programHandle.fragment.uniformLocations
                                for (entry in uniformTypes.entries) {
                                    val key = entry.key
                                    val type = entry.value
                                    val value = uniforms[key] ?: continue
                                    val location = uniformLocations[key] ?: continue
                                    // data types are matched by their declaration order
                                    when (type.ordinal) {
                                        // A GL error after setting a float ends the uniform loop,
                                        // so the remaining uniforms are not set for this call.
                                        11 -> {
                                            val floatValue = value as? Float
                                            if (floatValue != null) {
                                                GLES20.glUniform1f(location, floatValue)
                                                if ("MaterialRenderer(${renderer.displayName()}), After glUniform1f(location: $location, p: $floatValue)) ".checkGlErrorWithPrefix(
                                                        ""
                                                    ) != 0
                                                ) break
                                            }
                                        }

                                        // An error after setting a matrix is only logged; the loop
                                        // goes on.
                                        17 -> {
                                            val matrix = value as? FloatArray ?: continue
                                            GLES20.glUniformMatrix4fv(location, 1, false, FloatBuffer.wrap(matrix))
                                            "MaterialRenderer(${renderer.displayName()}), After glUniformMatrix4fv(location: $location, 1, GLboolean(GL_FALSE), p: $matrix)) ".checkGlError()
                                        }

                                        13 -> {
                                            val vector = value as? FloatArray ?: continue
                                            GLES20.glUniform3f(location, vector[0], vector[1], vector[2])
                                            if ("MaterialRenderer(${renderer.displayName()}), After glUniform3f(location: $location), GLsizei(3), p: $vector)) ".checkGlErrorWithPrefix(
                                                    ""
                                                ) != 0
                                            ) break
                                        }

                                        14 -> {
                                            val vector = value as? FloatArray ?: continue
                                            GLES20.glUniform4f(location, vector[0], vector[1], vector[2], vector[3])
                                            if ("MaterialRenderer(${renderer.displayName()}), After glUniform4f(location: $location), GLsizei(4), p: $vector)) ".checkGlErrorWithPrefix(
                                                    ""
                                                ) != 0
                                            ) break
                                        }

                                        else -> break
                                    }
                                }
                            }
                        }
                        if ("MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), After setUniforms: ".checkGlErrorWithPrefix(
                                ""
                            ) != 0
                        ) return@render

                        // With GL_TRIANGLES, every three vertices form one triangle, and any
                        // remainder is ignored by GL.
                        val vertexCount = renderer.vertexCount
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
                        if ("MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), After glDrawArrays(mode: 4),  start: 0), count: $vertexCount)) ".checkGlErrorWithPrefix(
                                ""
                            ) != 0
                        ) return@render
                        // Unbinds both buffers so that later GL users do not inherit this
                        // material's buffers.
                        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
                        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
                    }

                    9 -> {
                        Log.w(
                            "CameraAR-gomr",
                            "MaterialRenderer(${renderer.displayName()}) render(isMain: ${if (Thread.currentThread().isMain) "Yes" else "No"}), status: ERROR "
                        )
                    }

                    else -> {}
                }
            }
        }

        // A material counts as finished in phase 8 or 9, and 9 logs as ERROR. When all are
        // finished and the state is READY, the model switches once to TEXTURE_READY, resets
        // renderCallsAfterIn and subscribes readyListener. With no materials at all, count and
        // size are both 0, so the switch happens on the first call in READY.
        val size = materialRenderers.size
        var count = 0
        for (element in materialRenderers) {
            val ordinal = element.status.phase.ordinal
            if (ordinal != 8 && ordinal != 9) {
                continue
            }
            count++
        }

        if (count == size && state == ParseState.READY) {
            state = ParseState.TEXTURE_READY

            renderCallsAfterIn = 0
            "3DPARSING_END".postValue(mapOf(
                    Pair(AppConstants.KEY_RENDERER_ID, this.hashCode()),
                    Pair(AppConstants.KEY_PROGRESS, loadProgress * 100F)
                ), Lifecycle.State.STARTED)

            AppConstants.SIGNAL_RENDER_REQUEST.observeForever(readyListener)

            Log.w("CameraAR-gor", "ALL MATERIALS READY -> state become TEXTURE_READY")
        } else {
            // Otherwise progress reports the last of seven stages: 6/7 plus the share of READY
            // materials divided by 7. For example, 3 of 4 ready gives 6/7 + 0.75/7 ≈ 0.964.
            val readyCount = materialRenderers.count { r -> r.status.phase == HideViewAction.MarkerItem.Phase.READY }
            parseState = 7
            stateProgress = readyCount / materialRenderers.size.toFloat()

            val loadProgress = 6 / 7.0f + stateProgress / 7.toFloat()
            if (this.loadProgress != loadProgress) {
                this.loadProgress = loadProgress
            }
        }

        // The second debug arrow is drawn with the combined model-view matrix, not the raw view
        // matrix.
        if (debugMode) {
            GLArrowRenderer.get("2").draw(it.m44, projM44.data, false)
        }
    }

    /**
     * On marker loss, posts ViewVisibilityAction for the current scroll observer and drops it;
     * foundBehaviour installs a new one.
     */
    override fun lostBehaviour() {
        super.lostBehaviour()

        val scrollObserver = transform.scrollObserver

        Handler(Looper.getMainLooper()).post(
            ViewVisibilityAction(
                scrollObserver,
                0
            )
        )

        transform.scrollObserver = null
    }

    override fun onAnotherIn() {
        super.onAnotherIn()
        // Another marker came into view, so this transform is marked as out of view.
        transform.inView = false
    }

    override fun init() {
        // Pairs with the deinitSignals call in destroy.
        initSignals()
    }

    /**
     * Subscribed to SIGNAL_MODEL_LOADING at most once through listenerRegistered, and removed in
     * destroy.
     */
    val loadListener: Observer<Any> = FlagFlipObserver2()
    /**
     * Overall progress from 0 to 1 in sevenths. It is set from the parser stage by
     * updateParseProgress and from material readiness by drawMaterials.
     */
    var loadProgress: Float = 0F
    var stateProgress: Float = 0F
    var parseState: Int = 0
    /**
     * Holds Long.MAX_VALUE until a memory query succeeds; it is only used in the PARSING log.
     */
    var availMemory: Long = Long.MAX_VALUE

    /**
     * Creates one HideViewAction per material face slice, resolving each slice's material by name.
     * The new list replaces materialRenderers even when it is empty, as it is when attrib is null.
     */
    private fun initializeMaterials(data: abc3d.abc3d_obj_buffers_data_t, filePath: String) {
        Log.w("CameraAR-gor", "initializeMaterials")

        val materialRenderers: ArrayList<HideViewAction> = ArrayList()

        val attrib = data.attrib
        if (attrib != null && attrib.material_faces_length.toInt() > 0) {
            // Kept at 0 or more so that a negative native length gives no slices.
            val size = max(0, data.attrib.material_faces_length.toInt())
            val materialHashSet: LinkedHashMap<String, abc3d.tinyobj_material_t.ByReference> = LinkedHashMap()

            // Materials form a contiguous native array: material ndx starts ndx × sizeof_material
            // bytes from the base pointer. When two materials share a name, the later one is kept.
            val materialsCount = data.materials_length.toInt()
            val materialSizeOf = abc3d.INSTANCE.sizeof_material()
            for (ndx in 0 until materialsCount) {
                val pointer: Pointer = data.materials.getPointer().share(ndx.toLong() * materialSizeOf) ?: continue

                val material = abc3d.tinyobj_material_t.ByReference(pointer)
                val name = material.name
                if (name != null) {
                    materialHashSet[name] = material
                }
            }

            // Slices whose material cannot be resolved are skipped, so the log can read, for
            // example, [2/3].
            for (i in 0 until size) {
                val renderer = initMaterial(i, data, filePath, materialHashSet)
                if (renderer != null) {
                    materialRenderers.add(renderer)
                    Log.w("CameraAR-gor", "GLObjRenderer(${File(this.filePath).name}) initializeMaterial(${renderer.displayName()}) COMPLETE[${materialRenderers.size}/${size}]")
                }
            }
            Log.w("CameraAR-gor", "GLObjRenderer(${File(this.filePath).name}) initializeMaterials COMPLETE[${materialRenderers.size}/${size}]")
        }

        this.materialRenderers = materialRenderers
    }

    /**
     * Returns null when attrib, the face slices, the vertex buffer, the slice's material name or
     * the named material is missing. Otherwise builds MaterialData from the shared vertex buffer,
     * this slice and its material.
     */
    private fun initMaterial(
        i: Int,
        data: abc3d.abc3d_obj_buffers_data_t,
        filePath: String,
        materials: Map<String, abc3d.tinyobj_material_t.ByReference>
    ): HideViewAction? {
        val attrib = data.attrib
        if (attrib == null) {
            Log.w("CameraAR-gor", "GLObjRenderer(${File(filePath).name} initMaterial(i: $i, data: $data, filePath: $filePath) fail data.attrib is null")
            return null
        }

        if (attrib.material_faces_length.toInt() <= 0) {
            Log.w("CameraAR-gor", "GLObjRenderer(${File(filePath).name} initMaterial(i: $i, data: $data, filePath: $filePath) fail attrib.pointee.material_faces_length <= 0")
            return null
        }

        val vertexBuffer = data.vertex_buffer_data ?: return null

        val sizeOfMaterialFace = abc3d.INSTANCE.sizeof_material_face().toLong()
        val facesPointer: Pointer = attrib.material_faces.getPointer() ?: return null
        // Slice i starts i × sizeof_material_face bytes from the start of the face slice array.
        val pointer: Pointer = facesPointer.share(i * sizeOfMaterialFace) ?: return null

        val materialFaceSlices = abc3d.material_face_slices_t.ByReference(pointer)

        val materialName = materialFaceSlices.material_name ?: return null

        val materialT = materials[materialName] ?: return null

        val materialData = MaterialData(vertexBuffer, materialFaceSlices, materialT, filePath)
        val hideViewAction = HideViewAction(materialData)

        // Uploads at once only when the material is INITIALIZED and this is the main thread.
        // Otherwise drawMaterials uploads it in the INITIALIZED phase on a later call.
        if (hideViewAction.status.phase != HideViewAction.MarkerItem.Phase.INITIALIZED) {
            Log.w("CameraAR-gomr", "MaterialRenderer(${hideViewAction.displayName()}) tryToUploadBuffer() fail when status is not a .INITIALIZED")
        } else if (!Thread.currentThread().isMain) {
            Log.w("CameraAR-gomr", "MaterialRenderer(${hideViewAction.displayName()}) tryToUploadBuffer() fail when from non main thread")
        } else {
            hideViewAction.uploadBuffer()
        }

        return hideViewAction
    }

    companion object {
        /**
         * When true, drawMaterials draws two GLArrowRenderer overlays: one with the raw view
         * matrix and one with the combined model-view matrix.
         */
        var debugMode = false

        /**
         * Shared by all instances, so only one loadListener registration is tracked at a time.
         */
        var listenerRegistered = false

        /**
         * File names for which render's end branch resets the state to NOT_READY, so loading
         * starts again.
         */
        val ignoredNames: ArrayList<String> = ArrayList()

        /**
         * Converts the parser's stage s and in-stage fraction p into overall progress: max(s−1,
         * 0)/7 + clamp(p, 0, 1)/7. For example, s = 3 and p = 0.5 give 2.5/7 ≈ 0.357. Returns
         * early when attrib is null, and records available memory when an activity is current.
         */
        fun updateParseProgress(renderer: ObjRenderer, data: abc3d.abc3d_obj_buffers_data_t.ByReference) {
            val fileName = File(renderer.path).name
            Log.w("CameraAR-gor", "GLObjRenderer($fileName parcing progress enter (${data.attrib})")

            val attrib = data.attrib ?: return
            val currentProgress = attrib.progress
            val currentState = attrib.progress_state

            renderer.stateProgress = currentProgress
            renderer.parseState = currentState

            val loadProgress = max(currentState - 1, 0) / 7.toFloat() + max(min(1F, currentProgress), 0F) / 7

            if (renderer.loadProgress != loadProgress) {
                renderer.loadProgress = loadProgress
            }

            Log.w("CameraAR-gor", "GLObjRenderer(${File(renderer.path).name} parcing progress: ${renderer.loadProgress}, (currentProgress: $currentProgress, currentState: $currentState)")

            val info = queryMemoryInfo()
            if (info != null) {
                renderer.availMemory = info.availMem
            }
        }

        /**
         * Returns null when there is no current activity reference or the activity is gone. When
         * no ActivityManager is available, the returned info keeps its default fields.
         */
        fun queryMemoryInfo(): ActivityManager.MemoryInfo? {
            val info = ActivityManager.MemoryInfo()
            val reference: Reference<*>? = MyApp.currentActivity
            if (reference != null) {
                val activity = reference.get() as Activity?
                if (activity != null) {
                    (activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
                    return info
                }
            }
            return null
        }

        /**
         * Ignores any value that is not a map carrying this owner's hashCode. It passes a fresh
         * map to SIGNAL_CONTROLLER_STATE.setValue, reads KEY_CONTROLLER_FRAME from it, and renders
         * with identity matrices and the default marker size only when that frame differs from the
         * last one rendered.
         */
        fun onFrameEvent(owner: ObjRenderer, value: Any) {
            val map = value as? Map<*, *> ?: return

            val id = map[AppConstants.KEY_RENDERER_ID] as? Int
            if (id == null || id != owner.hashCode()) return

            val values = LinkedHashMap<String, Any?>()
            AppConstants.SIGNAL_CONTROLLER_STATE.setValue(values)
            val frame = values[AppConstants.KEY_CONTROLLER_FRAME] as? Int
            if (frame != null) {
                // render stores the frame before anything else, so a repeated request for the same
                // frame does nothing. For example, after frame 40, requests for 41, 41 and 42
                // render twice.
                if (frame != owner.controllerFrame) {
                    owner.render(
                        owner.identityMatrix,
                        owner.identityMatrix,
                        owner.defaultMarkerSize,
                        frame
                    )
                }
            }
        }
    }
}
