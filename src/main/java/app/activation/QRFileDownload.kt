package app.activation

import java.io.File

/**
 * One file to fetch: source, destination, expected downloaded and extracted byte counts, and an
 * ignoreError flag.
 */
data class QRFileDownload(
    val from: String,
    val to: File,
    val bytesExpectedDownload: Long,
    val bytesExpectedExtracted: Long,
    val ignoreError: Boolean
) {
    // The extracted size is not known up front and starts at zero.
    constructor(from: String, to: File, bytesExpectedDownload: Long, ignoreError: Boolean) :
        this(from, to, bytesExpectedDownload, 0L, ignoreError)
}
