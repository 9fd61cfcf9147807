/*
 * Pairs a load state with optional content; the no-argument constructor gives UNDEFINED with none.
 */
package app.zodiac

import app.camera3.LoadState

class ZodiacState(
    val state: LoadState,
    val content: HoroscopeContent?
) {
    constructor(): this(LoadState.UNDEFINED, null)
}
