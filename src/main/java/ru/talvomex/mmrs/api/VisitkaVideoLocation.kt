/*
 * Video placement options, each carrying its lowercase string value.
 */
package ru.talvomex.mmrs.api

enum class VisitkaVideoLocation(val value: String) {
    BEFORE("before"),
    ON("on"),
    AFTER("after"),
}
