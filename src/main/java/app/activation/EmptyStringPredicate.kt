package app.activation

/**
 * A predicate matching empty [String]s.
 */
val EmptyStringPredicate: (String) -> Boolean = { it.isEmpty() }
