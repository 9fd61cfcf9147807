/*
 * Predicate that accepts only regular files, so directories and nonexistent paths return false.
 */
package ru.talvomex.mmrs

import java.io.File

private object AllSubFilesFilter : Function1<File, Boolean> {
    override fun invoke(it: File): Boolean {
        return it.isFile
    }
}
