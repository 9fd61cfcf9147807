/*
 * Text helpers for Russian counted nouns and for grouping digits.
 */
package app.profile.ui

fun russianPlural(count: Int, word: String): String {
    return if (word.endsWith("ов")) {
        val base = word.substring(0, word.length - 2)
        // Counts ending in 0–19 keep their last two digits, so 11–19 take "ов"; otherwise the last
        // digit decides, so 21 gives the bare stem and 23 adds "а".
        val mod = if (count % 100 < 20) count % 100 else count % 10
        val ending = when (mod) {
            1 -> ""
            2, 3, 4 -> "а"
            else -> "ов"
        }
        base + ending
    } else {
        word
    }
}

fun Int.groupThousands(): String {
    val s = this.toString()

    // Strings of five or more characters get a space every three digits from the right: 12345
    // becomes "12 345", while 1234 stays as it is.
    return if (s.length >= 5) {
        s.reversed()
            .foldIndexed("") { index, acc, c ->
                acc + if (index % 3 == 0 && index > 0) {
                    " $c"
                } else {
                    c
                }
            }
            .reversed()
    } else {
        s
    }
}
