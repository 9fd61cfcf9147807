package api.model

import kotlinx.serialization.Serializable

/**
 * The flyer of activation types 5 and 6: a main file, its buttons' files and the linked sites
 * whose favicons are fetched.
 */
@Serializable
class FlaerModel(
    val mainFile: String? = null,
    val mainFileSize: Int? = null,
    val links: Array<String?>? = null,
    val buttons: Array<FlaerFileModel?>? = null
)

/** One file of a flyer button; a null size falls back to the caller's estimate. */
@Serializable
class FlaerFileModel(val file: String? = null, val fileSize: Int? = null)
