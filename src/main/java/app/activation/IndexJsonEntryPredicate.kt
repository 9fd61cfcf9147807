package app.activation

import java.util.zip.ZipEntry

/**
 * Matches only a root-level entry; a path like dir/index.json fails.
 */
val IndexJsonEntryPredicate: (ZipEntry) -> Boolean = { it.name == "index.json" }
