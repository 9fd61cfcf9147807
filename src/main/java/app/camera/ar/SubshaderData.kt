/*
 * Describes one shader stage before setup: its source text, attribute names each mapped to an int
 * array, and the GlDataType of each material-property uniform.
 */
package app.camera.ar

import ru.talvomex.mmrs.cameraeasyar2.material.MtlProperty

data class SubshaderData(
    val name: String,
    val source: String,
    val attributes: Map<String, IntArray>,
    val uniforms: Map<MtlProperty, GlDataType>
) {
    override fun toString(): String =
        "GLSubshaderData(name=$name, source=$source, attributeNames=$attributes, uniformNames=$uniforms)"
}
