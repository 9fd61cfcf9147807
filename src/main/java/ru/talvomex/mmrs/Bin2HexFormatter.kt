/*
 * Formats one byte as two lowercase hex digits, so 10 gives "0a".
 */
package ru.talvomex.mmrs

private object Bin2HexFormatter : Function1<Byte, CharSequence> {
    override fun invoke(b: Byte): CharSequence {
        // Masking with 0xff treats the byte as unsigned, so -1 gives "ff" rather than "-1".
        return (b.toInt() and 0xff).toString(radix = 16).padStart(2, '0')
    }
}
