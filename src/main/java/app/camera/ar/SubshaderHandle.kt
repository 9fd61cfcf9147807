/*
 * Holds one shader stage's int locations per attribute name and per material-property uniform;
 * only attributeLocations is typed as mutable.
 */
package app.camera.ar

import ru.talvomex.mmrs.cameraeasyar2.material.MtlProperty

data class SubshaderHandle(
    val name: String,
    val attributeLocations: MutableMap<String, Int>,
    val uniformLocations: Map<MtlProperty, Int>
) {
    override fun toString(): String =
        "GLSubshaderInitedData(name=$name, attributeNames=$attributeLocations, uniformNames=$uniformLocations)"
}
