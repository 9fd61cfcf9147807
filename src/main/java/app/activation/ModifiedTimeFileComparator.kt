package app.activation

import java.io.File

/**
 * Compares the [last modified][java.io.File.lastModified] values of the given directory's entries.
 */
class ModifiedTimeFileComparator(
    private val directory: File,
) : Comparator<String> {
    /**
     * This sorts newest first, because o2 is compared to o1. Nonexistent entries read 0 and sort
     * last.
     */
    override fun compare(o1: String, o2: String): Int =
        File(directory, o2).lastModified().compareTo(File(directory, o1).lastModified())
}
