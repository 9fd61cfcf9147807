package app.camera.ar

import ru.talvomex.mmrs.cameraeasyar2.material.MtlProperty

/**
 * Maps attribute names to int arrays, and material properties to uniform data types.
 */
internal data class SubshaderData(
    val name: String,
    val source: String,
    val attributeNames: Map<String, IntArray>,
    val uniformNames: Map<MtlProperty, GlDataType>
) {
    override fun toString(): String =
        "GLSubshaderData(name=$name, source=$source, attributeNames=$attributeNames, uniformNames=$uniformNames)"
}
