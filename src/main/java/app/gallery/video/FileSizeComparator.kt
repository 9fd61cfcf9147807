/*
 * Orders files by length, largest first, because o2 is compared before o1.
 */
package app.gallery.video

import java.io.File

class FileSizeComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o2.length(), o1.length())
    }
}
