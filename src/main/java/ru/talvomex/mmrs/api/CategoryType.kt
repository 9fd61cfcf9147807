/*
 * Category codes paired with integer values, reverse-looked-up through a map built once.
 */
package ru.talvomex.mmrs.api

enum class CategoryType(val value: Int) {
    NONE(0),
    PHOTO_ALBUM(1),
    PHOTO_BOOK(2),
    PHOTO(3),
    MAGIC_PHOTO(4),
    FLAER(5),
    CARD(6),
    CALENDAR_A3(7),
    CALENDAR_DESKTOP(8),
    CALENDAR_CIRCLE(9),
    _3D(10)
    ;

    companion object {
        private val map = CategoryType.values().associateBy(CategoryType::value)
        /**
         * Returns null for any integer that matches no code.
         */
        fun fromInt(type: Int) = map[type]
    }
}
