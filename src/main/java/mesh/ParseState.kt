package mesh

/**
 * Load state of an OBJ renderer. ObjRenderer.render switches on the ordinal, so the order is fixed:
 * 0 NOT_READY, 1 EXTRACTING, 2 PARSING, 3 PARSED, 4 READY (textures loading), 5 TEXTURE_READY,
 * 6 ERROR, 7 ERROR_OUT_OF_MEMORY, 8 CANCELING, 9 CANCELED.
 */
enum class ParseState {
    NOT_READY,
    EXTRACTING,
    PARSING,
    PARSED,
    READY,
    TEXTURE_READY,
    ERROR,
    ERROR_OUT_OF_MEMORY,
    CANCELING,
    CANCELED
}
