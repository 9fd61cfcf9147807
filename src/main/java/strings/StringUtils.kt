package strings

/**
 * Small text helpers.
 */
object StringUtils {
    /**
     * Appends [suffix] to a non-empty [value] that has no fractional part yet: ".00" turns "1500"
     * into "1500.00" and leaves "1500.5" and "" as they are.
     */
    fun appendSuffix(suffix: String, value: String): String =
        if (value.isEmpty() || value.contains('.')) value else value + suffix
}
