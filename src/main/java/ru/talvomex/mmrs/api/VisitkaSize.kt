/*
 * Card size strings built as width, separator, height.
 */
package ru.talvomex.mmrs.api

class VisitkaSize {
    companion object {
        val SEPARATOR = "x"

        /**
         * Yields "90x50".
         */
        val RUSSIAN = "90" + SEPARATOR + "50"
        val EUROPEAN = "85" + SEPARATOR + "55"
    }
}
