/*
 * Keeps only existing regular files; directories and missing paths give false.
 */
package ru.talvomex.mmrs

import java.io.File

object IsFileFilter : Function1<File, Boolean> {
    override fun invoke(file: File): Boolean = file.isFile
}
