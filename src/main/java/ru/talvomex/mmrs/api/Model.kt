/*
 * Decodes IndexModel JSON from an app asset, a filesystem path or a string, always with a decoder
 * that ignores unknown keys and accepts lenient JSON. The two file readers copy the stream into a
 * byte buffer in 1024-byte chunks, decode it as UTF-8 and let read or decode errors propagate;
 * tryParseFile and parse return null on failure instead.
 */
package ru.talvomex.mmrs.api

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.serialization.json.Json

class Model {
    companion object {
        fun parseFileInternalAssets(file: String, ct: Context): IndexModel {
            val stream: InputStream
            stream = ct.getAssets().open(file)
            val resultBytes = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length = 0
            var json: String? = null
            try {
                // read returns -1 at end of stream, which ends the loop; the check below keeps
                // that -1 out of write.
                while (length != -1) {
                    length = stream.read(buffer)
                    if (length >= 0) {
                        resultBytes.write(buffer, 0, length)
                    }
                }
            } finally {
                // Closes the asset stream even when a read throws; the exception still reaches the
                // caller.
                stream.close()
            }
            json = resultBytes.toString("UTF-8")

            return Json {
                ignoreUnknownKeys = true
                isLenient = true
            }
                .decodeFromString(IndexModel.serializer(), json!!)
        }

        fun parseFile(filePath: String): IndexModel {
            val stream: InputStream
            stream = FileInputStream(File(filePath))
            val resultBytes = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length = 0
            var json: String? = null
            try {
                while (length != -1) {
                    length = stream.read(buffer)
                    if (length >= 0) {
                        resultBytes.write(buffer, 0, length)
                    }
                }
            } finally {
                stream.close()
            }
            json = resultBytes.toString("UTF-8")
            resultBytes.close()

            return Json {
                ignoreUnknownKeys = true
                isLenient = true
            }.decodeFromString(IndexModel.serializer(), json!!)
        }

        /**
         * Catches every Exception from parseFile, so a missing file, read error or bad JSON all
         * give null.
         */
        fun tryParseFile(atPath: String): IndexModel? {
            var result: IndexModel? = null
            try {
                result = parseFile(atPath)
            } catch (e: Exception) {

            }
            return result
        }

        fun parseIndexModel(content: String): IndexModel? {
            return Model().parse(content)
        }
    }

    /**
     * Decoding errors from kotlinx.serialization are RuntimeExceptions, so malformed content is
     * logged under tag mmrs and yields null.
     */
    fun parse(content: String): IndexModel? {
        try {
            return Json {
                ignoreUnknownKeys = true
                isLenient = true
            }
                .decodeFromString(IndexModel.serializer(), content)
        } catch (e: RuntimeException) {
            Log.e("mmrs", "json parse error " + e.message)
        }
        return null
    }
}
