/*
 * Formats a byte as two lowercase hex digits; byte -1 gives ff.
 */
package ru.talvomex.mmrs

object ByteToHexString : Function1<Byte, String> {
    override fun invoke(value: Byte): String =
        (value.toInt() and 0xFF).toString(16).padStart(2, '0')
}
