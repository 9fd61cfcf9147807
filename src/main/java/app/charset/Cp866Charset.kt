/*
 * Implements the single-byte CP866 charset for java.nio, with the object handing out a new decoder
 * or encoder on each call. The decoder maps bytes 0..127 straight to chars and bytes 128..175 and
 * 224..241 through a table, the encoder does the reverse, and anything else is reported
 * unmappable. Both loops advance the input only past units already written, so after OVERFLOW or
 * an unmappable result the failing unit is still unread for the caller to retry or replace.
 */
package app.charset

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult

object Cp866Charset: Charset("cp866", arrayOf("CP866", "KOI-8N1")) {

    /**
     * Only this object counts as contained, so even US-ASCII is not reported as a subset.
     */
    override fun contains(charset: Charset): Boolean {
        return charset is Cp866Charset
    }

    override fun newDecoder(): CharsetDecoder {
        return Cp866Decoder(this)
    }

    override fun newEncoder(): CharsetEncoder {
        return Cp866Encoder(this)
    }

    class Cp866Decoder(charset: Charset) : CharsetDecoder(charset, 1.0F, 1.0F) {

        /**
         * Indexed by byte minus 128 for bytes 128..175 (entries 0..47), and by byte minus 176 for
         * bytes 224..241 (entries 48..65).
         */
        @JvmField
        val cyrillicCodes: List<Int> = listOf(
            1040, 1041, 1042, 1043, 1044, 1045, 1046, 1047, 1048, 1049, 1050, 1051, 1052, 1053, 1054, 1055,
            1056, 1057, 1058, 1059, 1060, 1061, 1062, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071,
            1072, 1073, 1074, 1075, 1076, 1077, 1078, 1079, 1080, 1081, 1082, 1083, 1084, 1085, 1086, 1087,
            1088, 1089, 1090, 1091, 1092, 1093, 1094, 1095, 1096, 1097, 1098, 1099, 1100, 1101, 1102, 1103,
            1025, 1105
        )

        override fun decodeLoop(buffer: ByteBuffer?, output: CharBuffer?): CoderResult {
            if (buffer == null) return CoderResult.malformedForLength(0)
            if (output == null) return CoderResult.malformedForLength(0)

            // Counts consumed bytes; the input is reset to it when leaving
            var position = buffer.position()

            try {
                while (buffer.hasRemaining()) {
                    // Masking with 0xFF turns the signed byte into 0..255, so byte -16 reads as
                    // 240.
                    val code = buffer.get().toInt() and 0xFF

                    if (code in 0..127) {
                        if (!output.hasRemaining()) return CoderResult.OVERFLOW

                        output.put(Char(code))
                    } else if (code in 128..175) {
                        if (!output.hasRemaining()) return CoderResult.OVERFLOW

                        output.put(Char(cyrillicCodes[code - 128]))
                    } else if (code in 224..241) {
                        if (!output.hasRemaining()) return CoderResult.OVERFLOW

                        // Byte 224 gives index 48 and code 1088; byte 240 gives index 64 and code
                        // 1025.
                        output.put(Char(cyrillicCodes[code - 176]))
                    } else {
                        // Bytes 176..223 and 242..255 have no entry; because position was not
                        // advanced, the finally block leaves this byte unread.
                        return CoderResult.unmappableForLength(1)
                    }
                    position++
                }

                return CoderResult.UNDERFLOW
            } finally {
                buffer.position(position)
            }
        }
    }

    class Cp866Encoder(charset: Charset) : CharsetEncoder(charset, 1.0F, 1.0F) {

        /**
         * Indexed by char code minus 1040 for codes 1040..1103: the first 48 entries give bytes
         * 128..175 and the last 16 give bytes 224..239.
         */
        @JvmField
        val cyrillicCodes: List<Int> = listOf(
            128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143,
            144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
            160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175,
            224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239
        )

        override fun encodeLoop(buffer: CharBuffer?, output: ByteBuffer?): CoderResult {
            if (buffer == null) return CoderResult.malformedForLength(0)
            if (output == null) return CoderResult.malformedForLength(0)

            // Counts consumed chars; the input is reset to it when leaving
            var position = buffer.position()

            try {
                while (buffer.hasRemaining()) {
                    val code = buffer.get().code

                    // Checked before mapping, so a full output returns OVERFLOW even for a char
                    // that is unmappable.
                    if (!output.hasRemaining()) return CoderResult.OVERFLOW

                    if (code < 128) {
                        output.put(code.toByte())
                    } else if (code in 1040..1103) {
                        // For example, char 1088 gives index 48 and byte 224.
                        output.put(cyrillicCodes[code - 1040].toByte())
                    } else if (code == 1025) {
                        // -16 and -15 are 240 and 241 as unsigned bytes, which the decoder maps
                        // back to 1025 and 1105.
                        output.put((-16).toByte())
                    } else if (code == 1105) {
                        output.put((-15).toByte())
                    } else {
                        return CoderResult.unmappableForLength(1)
                    }
                    position++
                }

                return CoderResult.UNDERFLOW
            } finally {
                buffer.position(position)
            }
        }
    }
}
