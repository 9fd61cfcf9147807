package app.activation

import java.io.File

/**
 * Compares the [last modified][java.io.File.lastModified] values of the given directory's entries.
 */
class DirectoryModifiedComparator(
    private val directory: File
) : Comparator<String> {
    /**
     * The arguments are swapped, so the newest sorts first. Missing files read 0 and sort last.
     */
    override fun compare(o1: String, o2: String) =
        File(directory, o2).lastModified().compareTo(File(directory, o1).lastModified())
}
