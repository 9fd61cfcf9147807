/*
 * Filename filter that accepts a name only when the regex matches the whole name; the directory is
 * not consulted.
 */
package app.activation

import java.io.File
import java.io.FilenameFilter

class RegexFilter(
    private val regex: Regex,
    private val matchMode: Int
) : FilenameFilter {

    override fun accept(dir: File, name: String): Boolean {
        return when (matchMode) {
            0 -> regex.matches(name)
            else -> regex.matches(name)
        }
    }
}
