package app.camera.ar

import ru.talvomex.mmrs.cameraeasyar2.material.MtlProperty

/**
 * Counterpart of SubshaderData, holding one Int per attribute and uniform name.
 */
internal data class SubshaderHandle(
    val name: String,
    val attributeNames: Map<String, Int>,
    val uniformNames: Map<MtlProperty, Int>
) {
    override fun toString(): String =
        "GLSubshaderInitedData(name=$name, attributeNames=$attributeNames, uniformNames=$uniformNames)"
}
