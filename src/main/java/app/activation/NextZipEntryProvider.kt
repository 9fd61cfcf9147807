/*
 * Each call advances the shared stream, returning null past the last entry.
 */
package app.activation

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class NextZipEntryProvider(private val stream: ZipInputStream) : () -> ZipEntry? {
    override fun invoke() = stream.nextEntry
}
