package ru.talvomex.mmrs.view

/**
 * How StarsView sizes its stars; the int is the `starScaling` attribute value.
 */
enum class StarViewScale {
    MATCH_VALUE,
    MATCH_CONTAINER,
    MATCH_CONTAINER_FIXED_SIZE;

    companion object {
        fun valueOfInt(v: Int): StarViewScale = entries.getOrElse(v) { MATCH_VALUE }
    }
}
