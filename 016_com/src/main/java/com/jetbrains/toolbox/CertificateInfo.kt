/*
 * Holds six text fields about a certificate and renders them either as an fR built by objectOf or
 * as one labelled string. Every key and label is a slot of a shared string table. The companion
 * fills that table once, when the class is first used, by splitting encoded data into
 * length-prefixed chunks and unmasking each chunk with XOR.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * As a data class, equality and hashCode compare all six fields, so two instances with the same
 * texts are interchangeable.
 */
data class CertificateInfo(
        val id: String,
        val subject: String,
        val issuer: String,
        val validFrom: String,
        val validTo: String,
        val sha256fingerprint: String
) {
    /**
     * Each key is a fixed table slot (5, 7, 14, 10, 3, 6), so reordering the table silently
     * changes the keys of the result.
     */
    fun toMap(): fR {
        return objectOf(strings[5] to id,
                strings[7] to subject,
                strings[14] to issuer,
                strings[10] to validFrom,
                strings[3] to validTo,
                strings[6] to sha256fingerprint)
    }

    override fun toString(): String {
        return strings[4] + id +
                strings[0] + subject +
                strings[13] + issuer +
                strings[1] + validFrom +
                strings[17] + validTo +
                strings[8] + sha256fingerprint + ""
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // builds the string table from its encoded chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(18)
            // The returned index is where the second run starts writing, so the two runs fill
            // consecutive slots of the same 18-entry table.
            val next = decodeChunks(table, 0, "", 10, 80)
            decodeChunks(table, next, "", 9, 38)
            return table as Array<String>
        }

        // each chunk is prefixed by the length of the following one
        private fun decodeChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                // Starting pos at -1 and incrementing first makes the first chunk begin at 0,
                // while every later pass steps over the length character read at the end of the
                // previous one.
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x38 on top of the per-position
                // mask applied in decode.
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 12
                    1 -> 43
                    2 -> 3
                    3 -> 94
                    4 -> 75
                    5 -> 89
                    else -> 56
                }
                // Each char is XORed with key xor a salt chosen by position modulo 7; with key 80,
                // position 0 uses mask 80 xor 12 = 92, and position 7 reuses it.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }

}
