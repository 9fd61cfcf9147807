package app.profiles

import java.util.regex.Pattern

object UnicodeEscapes {
    /**
     * Compiled once. The regex \\u matches a backslash-u escape, and group 1 takes exactly four hex digits.
     */
    val hexEscapePattern = Pattern.compile("\\\\u([0-9A-Fa-f]{4})")   // group 1: four hex digits
}
