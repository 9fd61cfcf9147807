package app.camera.ar

/**
 * Mutable. programId defaults to 0 and both subshader handles default to null.
 */
internal data class ShaderProgramHandle(
    var programId: Int = 0,
    var vertexSubshader: SubshaderHandle? = null,
    var fragmentSubshader: SubshaderHandle? = null
) {
    override fun toString(): String =
        "GLShaderInitedData(programm=$programId, vertex=$vertexSubshader, fragment=$fragmentSubshader)"
}
