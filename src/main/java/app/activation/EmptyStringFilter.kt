/*
 * Yields true only for empty strings; non-empty input gives false.
 */
package app.activation

val EmptyStringFilter: (String) -> Boolean = { it.isEmpty() }
