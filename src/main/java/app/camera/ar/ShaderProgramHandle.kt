package app.camera.ar

/**
 * Mutable. programId defaults to 0 and both subshader handles default to empty ones.
 */
data class ShaderProgramHandle(
    var programId: Int = 0,
    var vertex: SubshaderHandle = SubshaderHandle("", LinkedHashMap(), LinkedHashMap()),
    var fragment: SubshaderHandle = SubshaderHandle("", LinkedHashMap(), LinkedHashMap())
) {
    override fun toString(): String =
        "GLShaderInitedData(programm=$programId, vertex=$vertex, fragment=$fragment)"
}
