/*
 * Maps integer media type codes to named kinds.
 */
package ru.talvomex.mmrs.api

enum class MediaType(val value: Int) {
    UNQNOWN(value = 0),
    MARKER(value = 1),
    VIDEO_AR(value = 2),
    MASK_AR(value = 3),
    EFFECT_H(value = 4),
    EFFECT_V(value = 5),
    LOGO(value = 6),
    LAYOUT(value = 7),
    IMAGE_AR(value = 8),
    AR_BACK_VIDEO(value = 9),
    AR_ALPHA_VIDEO(value = 10),
    AR_ALPHA_V_VIDEO(value = 11),
    AUDIO(value = 12),
    CONTENT_3D(value = 13);

    companion object {
        /**
         * Scans the constants in order and returns null when none carries the code, so callers
         * must handle unknown integers.
         */
        fun fromInt(value: Int) = MediaType.values().firstOrNull { it.value == value }
    }
}
