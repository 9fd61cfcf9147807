/*
 * Reads a whole file into memory as UTF-8 text and decodes it into an IndexModel with the shared
 * json instance.
 */
package api.model

import ru.talvomex.mmrs.json
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object JsonFileReader {
    @Throws(IOException::class)
    fun readJson(filePath: String): IndexModel {
        val inputStream: InputStream = FileInputStream(File(filePath))
        val resultBytes = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int
        // read returns -1 at end of stream; only the length bytes actually read are copied, so a
        // short final read adds no stale bytes.
        while (inputStream.read(buffer).also { length = it } != -1) {
            resultBytes.write(buffer, 0, length)
        }
        val result = resultBytes.toString("UTF-8")
        resultBytes.close()
        inputStream.close()
        return json.decodeFromString(IndexModel.serializer(), result)
    }
}
