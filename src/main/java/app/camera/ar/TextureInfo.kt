/*
 * Mutable description of one texture: name, type, size, scale, offset and origin arrays, an
 * optional bitmap and its GL texture id.
 */
package app.camera.ar

import android.graphics.Bitmap

class TextureInfo {
    var name: String? = null
    var type = 0
    var width = 0
    var height = 0
    /**
     * scale, offset and origin must be assigned on both objects before equals is called, or
     * reading them throws.
     */
    lateinit var scale: IntArray
    lateinit var offset: IntArray
    lateinit var origin: IntArray
    var bitmap: Bitmap? = null
    /** GL texture id once uploaded, 0 before. */
    var textureId = 0

    override fun equals(other: Any?): Boolean {
        val j = other as? TextureInfo ?: return false
        // Equality needs the very same Bitmap instance and exactly two entries in each array on
        // both sides; type and textureId are ignored. For example, matching three-element scale
        // arrays still compare unequal.
        return bitmap === j.bitmap && name == j.name
                && width == j.width && height == j.height
                && scale.size == j.scale.size && scale.size == 2
                && scale[0] == j.scale[0] && scale[1] == j.scale[1]
                && offset.size == j.offset.size && offset.size == 2
                && offset[0] == j.offset[0] && offset[1] == j.offset[1]
                && origin.size == j.origin.size && origin.size == 2
                && origin[0] == j.origin[0] && origin[1] == j.origin[1]
    }
}
