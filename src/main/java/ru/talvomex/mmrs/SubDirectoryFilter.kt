/*
 * Filename filter that accepts only subdirectories of dir whose name gives a getIntPartOfQR result
 * of zero or more.
 */
package ru.talvomex.mmrs

import java.io.File
import java.io.FilenameFilter

internal object SubDirectoryFilter : FilenameFilter {
    override fun accept(dir: File?, name: String): Boolean {
        return File(dir, name).isDirectory && name.getIntPartOfQR() >= 0
    }
}
