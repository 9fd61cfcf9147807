/*
 * Immutable record of one file to fetch: source, destination file, and expected downloaded and
 * extracted sizes in bytes.
 */
package ru.talvomex.mmrs

import java.io.File

data class QRFileDownload(val from: String, val to: File, val bytesExpectedDownload: Long, val bytesExpectedExtracted: Long)
