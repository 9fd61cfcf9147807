/*
 * Names a shader program and pairs its vertex and fragment stage descriptions with a vertex stride
 * in bytes.
 */
package app.camera.ar

data class ShaderData(
    val name: String,
    val strideInBytes: Int,
    val vertex: SubshaderData,
    val fragment: SubshaderData
) {
    override fun toString(): String =
        "GLShaderData(name=$name, strideInBytes=$strideInBytes, vertex=$vertex, fragment=$fragment)"
}
