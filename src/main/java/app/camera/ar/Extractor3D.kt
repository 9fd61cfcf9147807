/*
 * Unpacks a .zip archive into a sibling "<path>.dir" directory, then writes the archive's byte
 * length to "<path>.txt" and deletes the archive. Progress and outcome go only into the shared
 * Extractor3DModel: status, the extracting flag and message are set as the run goes on, so readers
 * of owner see EXTRACTING, then EXTRACTED or ERROR. Entry names are decoded with UTF-8, then
 * Cp866, then ISO-8859-1, and the whole extraction is retried with the next charset when one
 * attempt throws. Each entry's target path is made canonical and rejected if it would land outside
 * the directory.
 */
package app.camera.ar

import android.os.Build
import android.util.Log
import app.charset.Cp866Charset
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.material.Extractor3DModel
import ru.talvomex.mmrs.cameraeasyar2.material.Extractor3DModel.ExtractStatus
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.parentAndName

/**
 * owner is written to directly as the run goes on; path is the archive location from which the
 * .txt and .dir names are built by appending suffixes.
 */
class Extractor3D(val owner: Extractor3DModel, val path: String) : Runnable {

    var listener: Function1<Any?, Unit>? = null
    override fun run() {
        Log.w("CameraAR-e3d", "--Extractor3D-- extract...")
        // With no current activity the run returns before touching owner, so its status is left as
        // it was.
        MyApp.currentActivity?.get() ?: return

        owner.status = ExtractStatus.EXTRACTING
        // The flag stays false until the path is known to end in ".zip", so missing or wrongly
        // named archives never show as extracting.
        owner.extracting = false
        val filename = path + ".txt"
        val dirname = path + ".dir"
        val archFile = File(path)
        val txtFile = File(filename)
        val dirFile = File(dirname)
        // A missing archive ends the run as ERROR with a localized message naming the file;
        // nothing is created.
        if (!archFile.exists()) {
            owner.status = ExtractStatus.ERROR
            Log.w("CameraAR-e3d", "--Extractor3D-- Archive file not found " + archFile.name)
            owner.message = getLocalizedString("extract_3d_error_3") + "\n\"" + archFile.name + "\""
            return
        }
        // The suffix check is case-sensitive: "model.ZIP" goes to the wrong-extension branch.
        if (path.endsWith(".zip")) {
            owner.extracting = true
            Log.w("CameraAR-e3d", "--Extractor3D-- extracting started (zip file: \"" + archFile.parentAndName() + "\" (" + archFile.length().humanReadableByteCount() + ") to directory: \"" + dirFile.parentAndName() + ")\"")

            // Charsets tried in turn for the entry names of the archive
            val charsets = listOf(Charsets.UTF_8, Cp866Charset, Charsets.ISO_8859_1)
            // Starting at -1 lets the first increment pick index 0, UTF-8.
            var attempt = -1

            // The loop ends only by break after a full pass over the archive, or by return after
            // the last charset fails; any other failure continues with the next charset.
            charsetLoop@ while (true) {
                attempt++
                val charset = charsets[attempt % charsets.size]
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The constructor taking a Charset exists only from API 24 (N). Reading
                        // the first entry's name up front makes an empty archive throw
                        // NoSuchElementException, which is handled as a failure of this charset.
                        ZipFile(archFile, charset).use { zf ->
                            zf.entries().nextElement().name
                            // The entry count is used only in the progress logs, as in "(3/12
                            // ...)".
                            val fullSize = Collections.list(zf.entries()).size
                            for ((j, entry) in zf.entries().iterator().asSequence().withIndex()) {
                                zf.getInputStream(entry).use { stream ->
                                    val name = entry.name
                                    val file = File(dirFile, name)
                                    val canonicalPath = file.canonicalPath
                                    // Comparing against the directory path plus a separator keeps
                                    // a sibling such as "x.dir2/a" from matching; an entry "../a"
                                    // resolves outside, throws, and is handled like any other
                                    // failed attempt.
                                    if (canonicalPath != dirFile.canonicalPath && !canonicalPath.startsWith(dirFile.canonicalPath + File.separator)) {
                                        // Protect from a Zip Path Traversal Vulnerability
                                        throw SecurityException("Zip Path Traversal attack")
                                    }
                                    // The test is "> 0", so "__MACOSX/..." (where "_macosx/"
                                    // starts at index 1) is skipped, as is any deeper path
                                    // containing it.
                                    if (entry.name.lowercase(Locale.getDefault()).indexOf("_macosx/") > 0) {
                                        Log.w("CameraAR-e3d", "extracting \"" + entry.name + "\" skip (check \"_macosx/\")")
                                        return@use
                                    }
                                    // Directory entries are skipped; the directories they name are
                                    // made through each file's parent mkdirs instead.
                                    if (entry.name.lowercase(Locale.getDefault()).endsWith("/")) {
                                        Log.w("CameraAR-e3d", "extracting \"" + entry.name + "\" a directory -> skip (check \"/\")")
                                        return@use
                                    }
                                    val parentFile = File(canonicalPath).parentFile
                                    var mkdirsSuccess = false
                                    if (parentFile != null)
                                        // mkdirs returns false when the directory already exists,
                                        // so a false value here is only logged and is not treated
                                        // as an error.
                                        mkdirsSuccess = parentFile.mkdirs()
                                    Log.w(
                                        "CameraAR-e3d",
                                        "extracting (" + (j + 1) + '/'.toString() + fullSize + " \"" + name + "\" to file: \"" + file.parentAndName() + "\") mkdirs success(\"" + mkdirsSuccess + "\")"
                                    )
                                    // Existing files are overwritten, so files left by an earlier
                                    // failed charset attempt are rewritten on the retry.
                                    FileOutputStream(File(canonicalPath)).use { output ->
                                        stream.copyTo(output)
                                    }
                                    Log.w(
                                        "CameraAR-e3d",
                                        "extracted (" + (j + 1) + '/'.toString() + fullSize + " \"" + entry.name + "\" to file: \"" + file.parentAndName() + "\")"
                                    )
                                }
                            }
                        }
                    } else {
                        // Below API 24 no charset is passed, so each retry opens the archive in
                        // the same way.
                        ZipFile(archFile).use { zf ->
                            val e = zf.entries()
                            while (e.hasMoreElements()) {
                                val entry = e.nextElement() as ZipEntry
                                zf.getInputStream(entry).use { stream ->
                                    val file = File(dirFile, entry.name)
                                    val canonicalPath = file.canonicalPath
                                    if (canonicalPath != dirFile.canonicalPath && !canonicalPath.startsWith(dirFile.canonicalPath + File.separator)) {
                                        // Protect from a Zip Path Traversal Vulnerability
                                        throw SecurityException("Zip Path Traversal attack")
                                    }
                                    if (entry.name.lowercase(Locale.getDefault()).indexOf("_macosx/") > 0) return@use
                                    if (entry.name.lowercase(Locale.getDefault()).endsWith("/")) {
                                        Log.w("CameraAR-e3d", "extracting \"" + entry.name + "\" a directory -> skip")
                                        return@use
                                    }
                                    val parentFile = File(canonicalPath).parentFile
                                    if (parentFile != null)
                                        parentFile.mkdirs()
                                    FileOutputStream(File(canonicalPath)).use { output ->
                                        stream.copyTo(output)
                                    }
                                }
                            }
                        }
                    }
                    // Reached only after every entry has been handled without an exception.
                    break
                } catch (e: Exception) {
                    val errorMessage = e.localizedMessage
                    val stackTrace = e.stackTraceToString()
                    Log.e("CameraAR-e3d", "--Extractor3D-- extracting archive error (using charset: " + charset + "): " + errorMessage + "\n" + stackTrace)
                    // Messages build up across attempts, one per line, so after three failures
                    // owner.message holds all three errors.
                    owner.message = if (owner.message.isNotEmpty()) owner.message + "\n" + (e.localizedMessage ?: "") else e.localizedMessage ?: ""
                    // Only a failure with the last charset is final: the flag is cleared and
                    // status becomes ERROR.
                    if (charset == charsets.last()) {
                        owner.extracting = false
                        owner.status = ExtractStatus.ERROR
                        return
                    } else {
                        continue@charsetLoop
                    }
                }
            }
            var writeSuccess = true
            Log.w("CameraAR-e3d", "--Extractor3D-- Create txt file \"" + txtFile.canonicalPath + "\" (extractingFlag: " + owner.extracting + ")")
            var ex = ""
            // The length is read before the archive is deleted, so the .txt records the archive's
            // size in bytes.
            val fileLength = archFile.length().toString()
            try {
                txtFile.writeText(fileLength)
            } catch (e: Exception) {
                ex = e.localizedMessage
                Log.e("CameraAR-e3d", "--Extractor3D-- write txt file error: " + e.localizedMessage)
                writeSuccess = false
            }
            // If the .txt cannot be written, the run ends as ERROR and the archive is kept.
            if (!writeSuccess) {
                owner.extracting = false
                owner.status = ExtractStatus.ERROR
                Log.e("CameraAR-e3d", "--Extractor3D-- Text file override fail (extractingFlag: " + owner.extracting + ")")
                owner.message = ex + "\n(extractingFlag: " + owner.extracting + ")"
                return
            }
            Log.w("CameraAR-e3d", "--Extractor3D-- Removing archive \"" + archFile + "\" (extractingFlag: " + owner.extracting + ")")
            try {
                // Only an exception from delete leads to ERROR; extraction and the .txt are
                // already done at this point.
                archFile.delete()
            } catch (e: Exception) {
                owner.extracting = false
                owner.status = ExtractStatus.ERROR
                Log.w("CameraAR-e3d", "--Extractor3D-- Removing archive error: " + e.localizedMessage + " {extractingFlag: " + owner.extracting + ")")
                owner.message = e.localizedMessage + ")"
                return
            }
            Log.w("CameraAR-e3d", "--Extractor3D-- extract success1 (extractingFlag: " + owner.extracting + ")")
            // The flag is cleared before status becomes EXTRACTED, so a reader that sees EXTRACTED
            // also sees extracting false.
            owner.extracting = false
            Log.w("CameraAR-e3d", "--Extractor3D-- extract success2 (extractingFlag: " + owner.extracting + ")")
            owner.status = ExtractStatus.EXTRACTED
            return
        } else {
            // A path not ending in ".zip" ends as ERROR with a localized message naming the file;
            // extracting stays false.
            owner.status = ExtractStatus.ERROR
            Log.w("CameraAR-e3d", "--Extractor3D-- Archive file has the wrong extension (it should be only \".zip\") found \"" + archFile.name + "\"")
            owner.message = getLocalizedString("extract_3d_error_2") + " " + getLocalizedString("found") + " \"" + archFile.name + "\""
        }
    }
}
