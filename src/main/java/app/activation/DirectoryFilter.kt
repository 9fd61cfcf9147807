/*
 * Filename filter that accepts only subdirectories whose name gives a getIntPartOfQR value of zero
 * or more.
 */
package app.activation

import java.io.File
import java.io.FilenameFilter
import ru.talvomex.mmrs.getIntPartOfQR

class DirectoryFilter : FilenameFilter {

    override fun accept(dir: File, name: String): Boolean {
        return File(dir, name).isDirectory && name.getIntPartOfQR() >= 0
    }
}
