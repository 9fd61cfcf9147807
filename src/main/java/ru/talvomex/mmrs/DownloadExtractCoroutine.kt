/*
 * Unpacks a batch of zip archives at the same time, each into the folder that holds it, on the IO
 * dispatcher. run starts one child coroutine for each of the first cnt archives in files. Each
 * child checks every entry's path, writes the entry out, removes matching placeholder files,
 * reports progress through activator and deletes the archive once all entries are written. All
 * children share the errors list, so they add to it under a lock, and failures are collected there
 * instead of being thrown.
 */
package ru.talvomex.mmrs

import android.util.Log
import app.activation.QRActivatorSession
import java.io.File
import java.util.Collections.list
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

 class DownloadExtractCoroutine(
    val cnt: Int,
    val files: List<File>,
    val activator: QrActivator,
    val errors: MutableList<Error>,
    val result: QRActivatorSession,
) {
    /**
     * launch returns at once, so the exit log and the return run before extraction ends, and
     * waiting for the children is left to the scope the caller supplies. The returned Int is only
     * the result of Log.w. cnt must not exceed files.size, because files[i] is read outside the
     * try.
     */
    suspend fun CoroutineScope.run(): Int {
            Log.w("CameraAR-qr", Thread.currentThread().name + " unzip runBlocking enter")
            for (i in 0 until cnt) {
                launch(Dispatchers.IO) {
                    Log.w(
                        "CameraAR-qr",
                        Thread.currentThread().name + " unzip launch(" + i + ") enter"
                    )
                    val file = files[i]
                    try {
                        ZipFile(file).use { list(it.entries()).size }
                        ZipFile(file).use { zip ->
                            val size = list(zip.entries()).size
                            list(zip.entries()).forEachIndexed { index, entry ->
                                zip.getInputStream(entry).use { input ->

                                    // Reject entries that would be written outside the target folder
                                    val destination = File(file.getParentFile(), entry.name)
                                    val destinationPath = destination.canonicalPath
                                    val targetDirPath = file.getParentFile().getCanonicalPath()
                                    // Canonical paths resolve ".." parts: with the archive in /d,
                                    // an entry "../x" gives /x, which lacks the /d/ prefix. The
                                    // exception then stops this archive, leaves it undeleted and
                                    // is recorded at the catch below, while entries already
                                    // written stay on disk.
                                    if (!destinationPath.startsWith(targetDirPath + File.separator)) {
                                        throw SecurityException("Zip Path Traversal attack")
                                    }

                                    // Only a match after the first character skips the entry, so a
                                    // name that starts with this folder is not skipped by this
                                    // test.
                                    if (entry.name.lowercase().indexOf("_macosx/") > 0)
                                        return@forEachIndexed
                                    if (entry.isDirectory) {
                                        destination.mkdirs()
                                        return@forEachIndexed
                                    }
                                    destination.parentFile?.mkdirs()
                                    File(file.getParentFile(), entry.name).outputStream().use { output ->
                                        input.copyTo(output, 8192)
                                        // Удаление файла-заглушки
                                        val renamefile = File(
                                            file.getParentFile(),
                                            entry.name + ".txt"
                                        )
                                        // A placeholder named after the entry plus .txt, and a
                                        // .dir folder for the same name, are removed once the real
                                        // file has been written.
                                        if (renamefile.exists()) {
                                            renamefile.delete()
                                        }
                                        // Удаление файла-заглушки, версия для папок
                                        val folderfile = File(file.getParentFile(), entry.name + ".dir")
                                        if (folderfile.isDirectory()) {
                                            folderfile.deleteRecursively()
                                        }
                                        // index is zero-based, so the last entry reports size - 1
                                        // of size.
                                        activator.receiveProgress(
                                            index.toLong(), size.toLong(), 0.9,
                                            0.1, result
                                        )
                                    }
                                }
                            }
                        }
                        file.delete()
                    } catch (e: Exception) {
                        // Several IO threads can fail at the same moment, which is why additions
                        // to the shared list are locked.
                        synchronized(errors) {
                            errors.add(Error(e.localizedMessage ?: ""))
                        }
                    }
                    Log.w("CameraAR-qr",Thread.currentThread().name + " unzip launch(" + i + ") exit")
                }
            }

            return Log.w("CameraAR-qr", Thread.currentThread().name + " unzip runBlocking exit")
        }
     }
