/*
 * Sorts entries oldest first; entries without a time (-1) come first.
 */
package app.activation

import java.util.zip.ZipEntry

class ZipEntryTimeComparator : Comparator<ZipEntry> {
    override fun compare(o1: ZipEntry, o2: ZipEntry): Int {
        return o1.time.compareTo(o2.time)
    }
}
