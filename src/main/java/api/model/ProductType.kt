/*
 * Names product kinds with distinct integer codes 0 to 11; byCode maps a code back to its constant
 * and gives null for any other code.
 */
package api.model

enum class ProductType(val code: Int) {
    NONE(code = 0),
    PHOTO_ALBUM(code = 1),
    PHOTO_BOOK(code = 2),
    PHOTO(code = 3),
    MAGIC_PHOTO(code = 4),
    FLAER(code = 5),
    CARD(code = 6),
    CALENDAR_A3(code = 7),
    CALENDAR_DESKTOP(code = 8),
    CALENDAR_CIRCLE(code = 9),
    _3D(code = 10),
    OJIVAYKA(code = 11),
    ;

    companion object {
        val byCode: Map<Int, ProductType> = values().associateBy { it.code }
    }
}
