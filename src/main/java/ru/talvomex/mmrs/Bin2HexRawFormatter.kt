/*
 * Formats one byte as unpadded lowercase hex, so 10 gives "a" and 255 gives "ff".
 */
package ru.talvomex.mmrs

private object Bin2HexRawFormatter : Function1<Byte, CharSequence> {
    override fun invoke(b: Byte): CharSequence {
        return (b.toInt() and 0xff).toString(radix = 16)
    }
}
