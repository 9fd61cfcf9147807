/*
 * Returns this codec when its descriptor is nullable, otherwise wraps it in NullableCodec.
 */
package app.serial.ext

import app.serial.core.Codec
import app.serial.internal.NullableCodec

internal fun <T> Codec<T>.wrapIfNeeded(): Codec<T> {
    if (!descriptor.isNullable) {
        return NullableCodec(this)
    }
    return this
}
