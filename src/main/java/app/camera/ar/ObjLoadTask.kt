/*
 * Runs the background load of a renderer's OBJ model and moves the renderer's state from PARSING
 * to PARSED, or to an error or canceling state. It finds the model file, renames a sibling .mtl to
 * match the model's mtllib line, checks free memory, parses natively into one shared buffer
 * struct, fills in missing materials, then builds the vertex buffer. The current activity's string
 * form is captured before parsing and compared twice afterwards; a change cancels the load through
 * destroy(CANCELING). Each outcome handled here ends by setting dirty back to false.
 */
package app.camera.ar

import android.util.Log
import app.activation.AppConstants
import app.thread.CallbackThread
import mesh.ParseState
import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.material.ObjLoadProgressObserver
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer
import ru.talvomex.mmrs.cameraeasyar2.material.abc3d
import ru.talvomex.mmrs.parentAndName
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.bufferedForEachLine
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

private const val TAG = "CameraAR-gor"

internal class ObjLoadTask(private val renderer: ObjRenderer) : Function0<Unit> {
    override operator fun invoke() {
        // The unqualified state, dirty, filePath, parseResult and vertexCoords below are set on
        // the renderer.
        with(renderer) {
            state = ParseState.PARSING
            dirty = true

            // The elvis branch runs only when no OBJ file is found. Because with and also are
            // inline, each return inside leaves invoke directly.
            findObjFile()?.also { file ->
                filePath = file.absolutePath
                val parent = file.path
                val name = file.name

                Log.w(
                    TAG,
                    "abc3d_parse_obj_file: \"${file.absolutePath}\""
                )
                // Runs before parsing, so any rename is already in place when the parser opens the
                // file.
                renameMTLFileIfNeed(file)

                // One struct instance is shared by the progress observer thread and the native
                // parser, which writes into it.
                val data = abc3d.abc3d_obj_buffers_data_t.ByReference()
                CallbackThread(ObjLoadProgressObserver(this, file, data)).start()

                // check for memory availability
                val memoryData = LinkedHashMap<String, Any>()

                // The estimated need is 4.5 times the file size, so a 200 MB file asks for 900 MB.
                val needBytes = (file.length() * 4.5).toLong()

                // If memory info is unavailable, the check is skipped and parsing goes ahead.
                ObjRenderer.queryMemoryInfo()?.also {
                    memoryData[AppConstants.AVAIL_MEM] = it.availMem
                    memoryData[AppConstants.ALLOCATE_BYTES] = needBytes
                    memoryData[AppConstants.MEMORY_INFO] = it
                    memoryData[AppConstants.FILE_NAME] = file.name

                    Log.w(TAG, "availMem: ${it.availMem}, shouldAllocate: $needBytes")

                    // Files whose name is in ignoredNames bypass the low-memory stop.
                    if (it.availMem < needBytes && !ObjRenderer.ignoredNames.contains(name)) {
                        AppConstants.LOW_MEMORY_EVENT.postValue(memoryData)
                        state = ParseState.ERROR_OUT_OF_MEMORY
                        dirty = false
                        return
                    }
                }

                // Evaluates to "null" when there is no current activity. The same string is
                // compared after parsing and again after the vertex buffer is built.
                val preName = MyApp.currentActivity?.get().toString()
                val startTM = System.nanoTime()

                val i = abc3d.INSTANCE
                try {
                    i.abc3d_parse_obj_file(filePath, data)
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "abc3d.i.abc3d_parse_obj_file failed\n${e.stackTraceToString()}"
                    )
                    state = ParseState.ERROR
                    dirty = false
                    return
                }

                // s splits the timing: startTM to s covers native parsing, and s to doneTM covers
                // fixMaterials plus vertex buffer construction.
                val s = System.nanoTime()
                Log.w(TAG, "fixMaterials start")
                fixMaterials(data, i)

                // Assigned before the activity check, so canceled loads also set parseResult.
                parseResult = data
                val postName = MyApp.currentActivity?.get().toString()
                val size = file.length()

                if (preName == postName) {
                    Log.w(
                        TAG,
                        "JNA parcing proceed obj-file (${file.name} to abc3d_construct_output_vertex_buffer acPreName: $preName, acPostName: $postName"
                    )
                    abc3d.INSTANCE.abc3d_construct_output_vertex_buffer(data, null)

                    val doneTM = System.nanoTime()
                    // Whole milliseconds are printed as seconds: a dtm of 2345 gives "2.3", and an
                    // rtm1 of 1200 gives "1.20".
                    val dtm = (doneTM - startTM) / 1000000
                    val rtm1 = (s - startTM) / 1000000
                    val rtm2 = (doneTM - s) / 1000000
                    val time = String.format("%.1f", (dtm.toFloat() / 1000))
                    val time1 = String.format("%.2f", (rtm1.toFloat() / 1000))
                    val time2 = String.format("%.2f", (rtm2.toFloat() / 1000))
                    Log.w(
                        TAG,
                        "JNA parcing complete obj-file (${file.name} size:${size.humanReadableByteCount()} time: " +
                                "$time sec, ($time1 + $time2))"
                    )
                    abc3d.log.print("")

                    // Checked again because building the vertex buffer takes time too; a change at
                    // this point also cancels.
                    if (preName == MyApp.currentActivity?.get().toString()) {
                        // Reads the first six floats of the bounds array. vertexCoords becomes
                        // null if attrib or bounds is missing.
                        val floatArray = data.attrib?.bounds?.getFloatArray(0, 6)
                        vertexCoords = floatArray
                        dirty = false
                        Log.w(TAG, "parse complete ")
                        state = ParseState.PARSED
                    } else {
                        destroy(ParseState.CANCELING)
                        dirty = false
                        Log.w(TAG, "JNA parcing canceled(2) obj-file (${file.name}")
                        abc3d.log.print("")
                    }
                } else {
                    destroy(ParseState.CANCELING)
                    dirty = false
                    Log.w(TAG, "JNA parcing canceled(1) obj-file (${file.name}")
                    abc3d.log.print("")
                }
            } ?: run {

                // The listing of "<path>.dir" is only logged; the state becomes ERROR either way.
                path.also { fp ->
                    File("$fp.dir").listFiles()
                        ?.map { it.name }?.let {
                            Log.w(
                                TAG,
                                "There is no 3d file with extension: \".obj\" in the archive: $it"
                            )
                        }
                }
                state = ParseState.ERROR
                dirty = false

            }
        }
    }

    // Renames the .mtl file next to the model to the name its "mtllib" line refers to.
    private fun renameMTLFileIfNeed(file: File) {
        // The handler keeps the last line containing "mtllib". A read failure is logged, and
        // whatever was captured before it is still used.
        val mtlLibLine = Ref.ObjectRef<String>()
        mtlLibLine.element = ""
        try {
            val lineCounter = Ref.IntRef()
            Log.w(TAG, "Reading lines of ${file.name}:")
            file.bufferedForEachLine(Charsets.UTF_8, MtllibLineHandler(lineCounter, mtlLibLine))
        } catch (e: Exception) {
            Log.e(TAG, "renameMTLFileIfNeed error ${file.parentAndName()} $e")
        }
        if (mtlLibLine.element.isNotEmpty()) {
            // For example, "mtllib textures\model.mtl" becomes "textures/model.mtl". Every
            // occurrence of "mtllib" is removed, not only the leading keyword.
            val mtlName = mtlLibLine.element.trim().replace("mtllib", "").trim().replace("\\", "/")
            val mtlFile = File(file.parentFile, mtlName)
            // Takes the first .mtl in the listing, matched case-insensitively. listFiles
            // guarantees no order, so with several .mtl files the pick is arbitrary.
            val existingMtl = file.parentFile.listFiles()?.firstOrNull {
                it.name.lowercase(Locale.getDefault()).endsWith(".mtl")
            }
            // Only final name components are compared, and targets resolving outside the model's
            // folder are not renamed to.
            if (existingMtl != null && existingMtl.name != mtlFile.name && isInsideDir(file.parentFile, mtlFile)) {
                try {
                    // Creates any subfolders the mtllib path names, such as textures/.
                    mtlFile.parentFile.mkdirs()
                    existingMtl.renameTo(mtlFile)
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "GLObjRenderer[${file.parentAndName()}].renameMTLFileIfNeed fail \"${mtlFile.parentAndName()}\" <- \"${existingMtl.parentAndName()}\" $e"
                    )
                }
            }
        }
    }

    /**
     * Canonical paths resolve "..", so with dir /m, "../x.mtl" maps to /x.mtl and fails the prefix
     * test. The dir itself also fails, since a separator must follow. A null dir is taken as the
     * working directory, and any I/O error yields false.
     */
    private fun isInsideDir(dir: File?, target: File): Boolean = try {
        val base = (dir ?: File("")).canonicalFile
        target.canonicalFile.path.startsWith(base.path + File.separator)
    } catch (e: Exception) {
        false
    }

    // Creates materials named after the face slices when the model has none, then gives
    // materials without an illumination model illum 1 if texture coordinates overflowed.
    private fun fixMaterials(data: abc3d.abc3d_obj_buffers_data_t.ByReference, lib: abc3d) {
        try {
            // Models that already have materials keep them; the finally block still runs after
            // these early returns.
            if (data.materials != null) {
                return
            }
            val attrib = data.attrib
            if (attrib == null || attrib.material_faces_length.toInt() <= 0) {
                return
            }
            val count = data.attrib.material_faces_length.toInt()
            // After this native call, data.materials is read as count structs sizeofMaterial bytes
            // apart, so index 3 sits at 3 * sizeofMaterial.
            lib.callocMaterialToResult(abc3d.size_t(count), data)
            val sizeofMaterial = lib.sizeof_material()
            val sizeofMaterialFace = lib.sizeof_material_face()
            for (index in 0 until count) {
                val materialPtr: Pointer? = data.materials.pointer.share(sizeofMaterial * index.toLong())
                if (materialPtr != null) {
                    val facePtr: Pointer? =
                        data.attrib.material_faces.pointer.share(index.toLong() * sizeofMaterialFace)
                    if (facePtr != null) {
                        // A missing name becomes the empty string.
                        val materialName = abc3d.material_face_slices_t.ByReference(facePtr)
                            .readField("material_name") as? String ?: ""
                        val material: Structure = abc3d.tinyobj_material_t.ByReference(materialPtr)
                        material.writeField("name", materialName)
                        // illum -1 marks a material created here; the finally block may raise it
                        // to 1.
                        material.writeField("illum", -1)
                    }
                }
            }
        } finally {
            // Runs after every path through the try, both early returns included, and walks
            // material_faces_length entries of data.materials whether or not they were created
            // above.
            val attrib = data.attrib
            val vtOverflow = attrib != null && attrib.vt_overflow != 0
            val count = attrib?.material_faces_length?.toInt() ?: 0
            val sizeofMaterial = lib.sizeof_material()
            for (index in 0 until count) {
                val materialPtr: Pointer? = data.materials.pointer.share(index.toLong() * sizeofMaterial)
                if (materialPtr != null) {
                    val material = abc3d.tinyobj_material_t.ByReference(materialPtr)
                    // Any material with a negative illum, created here or not, becomes 1 only when
                    // vt_overflow is nonzero; otherwise it keeps its value.
                    if (material.illum < 0 && vtOverflow) {
                        material.writeField("illum", 1)
                    }
                }
            }
        }
        // Reached only when the try finishes without returning or throwing.
        Log.w(TAG, "fixMaterials start")
    }
}
