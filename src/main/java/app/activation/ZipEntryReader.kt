/*
 * Decodes the stream's current entry, from its present position, as UTF-8 text.
 */
package app.activation

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipEntryReader(private val stream: ZipInputStream) : (ZipEntry) -> String {
    override fun invoke(input: ZipEntry) = String(stream.readBytes(), Charsets.UTF_8)
}
