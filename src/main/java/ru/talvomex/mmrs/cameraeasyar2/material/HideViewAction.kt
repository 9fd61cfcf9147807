package ru.talvomex.mmrs.cameraeasyar2.material

import android.opengl.GLES20
import android.util.Log
import app.camera.ar.ShaderData
import app.camera.ar.ShaderProgramHandle
import app.camera.ar.TextureInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Renderer of one material of an OBJ model (ObjRenderer.materialRenderers): its slice of the
 * vertex buffer, its textures and its shader program. ObjRenderer.drawMaterials advances status
 * one phase per frame on the GL thread; the textures load on worker threads (TextureLoadingTask)
 * and come back through result.
 */
class HideViewAction(materialData: MaterialData) {
    val lock = Any()
    var materialData: MaterialData? = materialData
    /** Loaded textures by their MTL map keyword (map_Kd...). */
    val textures: LinkedHashMap<String, TextureInfo> = LinkedHashMap()
    var status: MarkerItem = MarkerItem(MarkerItem.Phase.INITIALIZED)
    var shader: ShaderData? = null
    var program: ShaderProgramHandle? = null
    /** GL buffer id of this material's vertices, -1 until uploaded. */
    var vertexBuffer: Int = -1
    var vertexCount: Int = 0

    /** Set by TextureLoadingTask once every texture file was tried; moves status to the upload phase. */
    var result: MarkerItem? = null
        set(value) {
            field = value
            if (value?.status == MarkerItem.TextureStatus.TEXTURE_READY) {
                status = MarkerItem(MarkerItem.Phase.TEXTURE_LOADED).apply { loadingTextures = value.textures }
            }
        }

    fun displayName(): String = (materialData?.materialName ?: "") + "@" + File(materialData?.objFilePath ?: "").name

    /** Uploads this material's triangles (11 floats a vertex) into a GL array buffer. */
    fun uploadBuffer() {
        val data = materialData ?: return
        status = MarkerItem(MarkerItem.Phase.BUFFER_LOADING)
        val stride = data.vertexData.stride / 4
        val offset = data.faceSlices.vertex_offset.toInt()
        val count = data.faceSlices.vertex_count.toInt()
        val floats = data.vertexData.buffer?.getFloatArray(offset.toLong() * stride * 4, count * stride) ?: FloatArray(0)
        val buffer = ByteBuffer.allocateDirect(floats.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(floats).position(0)
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0])
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floats.size * 4, buffer, GLES20.GL_STATIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        vertexBuffer = ids[0]
        vertexCount = count
        Log.w("CameraAR-gomr", "MaterialRenderer(${displayName()}) uploadBuffer() vertices: $count, buffer: $vertexBuffer")
        status = MarkerItem(MarkerItem.Phase.BUFFER_READY)
    }

    /** Starts loading the material's texture files, named relative to the OBJ file's folder. */
    fun loadTextures() {
        val data = materialData ?: return
        val dir = File(data.objFilePath).parentFile
        val files = LinkedHashMap<String, File>()
        for ((type, name) in data.textureNames) {
            files[type.keyword] = File(dir, name.replace("\\", "/"))
        }
        status = MarkerItem(MarkerItem.Phase.TEXTURE_LOADING).apply {
            loadingTextures = files.map { (key, _) -> TextureInfo().apply { this.name = key } }
        }
        thread(block = TextureLoadingTask(files, this, 0))
    }

    class MarkerItem(var phase: Phase = Phase.UNINITIALIZED) {
        var loadingTextures: List<TextureInfo> = emptyList()
        var textures: MutableList<TextureInfo> = ArrayList()
        var status: TextureStatus = TextureStatus.NONE

        /** drawMaterials matches these by ordinal. */
        enum class Phase {
            UNINITIALIZED, INITIALIZING, INITIALIZED, BUFFER_LOADING, BUFFER_READY,
            TEXTURE_LOADING, TEXTURE_LOADING_DEFAULT, TEXTURE_LOADED, READY, ERROR
        }

        enum class TextureStatus { NONE, TEXTURE_READY }
    }
}
