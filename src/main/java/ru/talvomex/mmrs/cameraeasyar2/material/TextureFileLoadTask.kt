/*
 * Loads one texture image file on a worker thread and stores the result in the owner's shared
 * texture map. It decrements a shared counter whether or not loading succeeds. The image is loaded
 * as a square whose side is a power of two taken from its larger dimension.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import android.graphics.Point
import android.opengl.GLES20
import android.util.Log
import app.activation.TextureLoader.Loader
import java.io.File
import kotlin.jvm.internal.Ref
import app.camera.ar.TextureInfo
import ru.talvomex.mmrs.imageSize

class TextureFileLoadTask(val owner: HideViewAction, val textureName: String, val textureFile: File, val index: Int, val textureType: Int, val pendingCount: Ref.IntRef): () -> Unit {
    override fun invoke() {
        owner.run {
            loadAndroid(textureName, textureFile).let {
                if(it != null){
                    // The width and height fields of the result are reused to carry the file's
                    // position in the batch and the texture type, replacing the height of 1 set in
                    // loadAndroid.
                    it.width = index
                    it.height = textureType
                    // Several loader threads write to the same map, so each write goes through the
                    // owner's lock.
                    synchronized(lock) {
                        textures.set(textureName, it)
                    }
                } else {
                    Log.w("CameraAR-gomr", "MaterialRenderer(${owner.displayName()}) fail to load texture ${textureFile.name}")
                }
                // This runs on both success and failure, so the waiting TextureLoadingTask still
                // sees the count reach zero.
                synchronized(pendingCount) { pendingCount.element-- }
            }
        }
    }

    fun loadAndroid(textureName: String, fileProxy: File): TextureInfo? {
        return fileProxy.imageSize().let {
            // A size of zero in both dimensions means the image could not be measured, and
            // loadAndroid returns null.
            if(it.x==0 && it.y==0) null else it
        }?.run {
            // round the larger side down to a power of two
            var power2 = Math.max(x, y)
            // The loop counts the bits of the larger side: 1000 takes ten shifts, and 1 shl 9
            // gives 512, while 1024 takes eleven, and 1 shl 10 gives 1024 back unchanged.
            var pow2Exp = 0
            while(power2 > 0 && pow2Exp < 63){
                power2 = power2 shr 1
                pow2Exp++
            }
            power2 = 1 shl Math.max(0, pow2Exp - 1)
            if(power2 == Math.max(x, y)) Point(Math.max(x, y), Math.max(x, y)) else Point(power2, power2)
        }?.let { textureSize ->
            Loader.load(fileProxy.absolutePath, textureSize.x)?.let { bitmap ->
                TextureInfo().apply {
                    this.height = 1
                    // The offset and origin fields receive GL wrap and filter constants here, and
                    // scale holds the square texture size.
                    this.offset = intArrayOf(GLES20.GL_REPEAT, GLES20.GL_REPEAT)
                    this.origin = intArrayOf(GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR)
                    this.name = textureName
                    this.scale = intArrayOf(textureSize.x, textureSize.y)
                    this.bitmap = bitmap
                }
            }
        }
    }
}
