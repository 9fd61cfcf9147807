package app.profiles

import java.util.regex.Pattern

object UnicodeEscapes {
    /**
     * Compiled once. The regex \n matches a line feed, and group 1 takes exactly four hex digits.
     */
    val hexEscapePattern = Pattern.compile("\\n([0-9A-Fa-f]{4})")   // group 1: four hex digits
}
