/*
 * Holds one material of a parsed OBJ model: the vertex buffer and face slice it belongs to, plus
 * the shading values and texture file names copied from the tinyobj material record when the
 * object is built. Colors, refraction index, shininess, dissolve and illumination model come
 * straight from the record, and init overwrites the defaults written on the fields. Texture names
 * are keyed by map type, and only non-empty names get an entry, so a missing key means the
 * material has no such map.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import java.util.LinkedHashMap
import app.camera.ar.MaterialMapType

/**
 * The two ByReference structures are kept as given, while the reference record is only read during
 * construction and is not stored.
 */
class MaterialData(vertexData: abc3d.abc3d_output_vertex_buffer_data_t.ByReference, faceSlices: abc3d.material_face_slices_t.ByReference, reference: abc3d.tinyobj_material_t.ByReference, objFilePath: String) {
    val vertexData: abc3d.abc3d_output_vertex_buffer_data_t
    val faceSlices: abc3d.material_face_slices_t
    val textureNames:LinkedHashMap<MaterialMapType, String> = LinkedHashMap<MaterialMapType, String>()
    var materialName:String = ""
    var ambient:FloatArray = floatArrayOf(0f, 0f, 0f)
    var diffuse:FloatArray = floatArrayOf(0f, 0f, 0f)
    var specular:FloatArray = floatArrayOf(0f, 0f, 0f)
    val objFilePath: String
    val refractionIndex: Float
    var dissolve:Float = 1f
    /** Halo dissolve (MTL "d -halo"); tinyobj records carry none, so it stays 0. */
    var dissolveHalo:Float = 0f
    /**
     * Stays 1 for every instance, whatever dissolve value the record carries.
     */
    val baseDissolve:Float = 1f
    var shininess:Float = 32f
    val illumModel: Int

    init {
        this.vertexData = vertexData
        this.faceSlices = faceSlices

        // A material without a name in the face slice gets an empty string.
        this.materialName = faceSlices.material_name ?: ""
        this.ambient = reference.ambient
        this.diffuse = reference.diffuse
        this.specular = reference.specular
        this.refractionIndex = reference.ni
        this.shininess = reference.ns
        this.dissolve = reference.dissolve
        this.illumModel = reference.illum
        

        // A null texture name becomes an empty string and is then skipped, so null and empty both
        // leave the map without an entry.
        reference.ambient_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.AMBIENT, it)}
        reference.diffuse_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.DIFFUSE, it)}
        reference.specular_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.SPECULAR, it)}
        reference.specular_highlight_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.SPECULAR_HIGHLIGHT, it)}
        reference.bump_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.BUMP, it)}
        reference.norm_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.MAP_NORM, it)}
        reference.displacement_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.DISPLACEMENT, it)}
        reference.alpha_texname.let { if(it == null) {""} else {it} }.also { if(it.length > 0) textureNames.set(MaterialMapType.ALPHA, it)}

        this.objFilePath = objFilePath
    }
}
