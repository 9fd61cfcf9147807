package app.activation

import java.util.zip.ZipEntry

/**
 * Matches each order's index.json, at any depth of the instant-app data ZIP.
 */
val IndexJsonEntryPredicate: (ZipEntry) -> Boolean = { it.name.substringAfterLast('/') == "index.json" }
