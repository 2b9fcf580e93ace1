/*
 * Callback that sets a State's checksum from a single lookup. apply passes strings[0] to the
 * captured fR's a method and stores the asStringOrNull result through setChecksum. The companion
 * builds strings once, when the class is first used, by cutting one encoded literal into
 * length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ApplyFirstStringLambda(private val source: fR) : (State) -> Unit {
    override fun invoke(state: State) = apply(state)

    fun apply(state: State) {
        state.setChecksum(source.a(strings[0]).asStringOrNull())
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            decodeChunks("", 11, 92, result, 0)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Decodes the length-prefixed chunks of an obfuscated string into consecutive slots
        private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                into[count++] = decode(key, encoded.substring(offset, offset + length).toXorChars())
                offset += length
                if (offset >= encoded.length) break
                // The character that follows each chunk gives the next chunk's length. With a
                // first length of 11, characters 0 to 10 fill one slot, character 11 holds the
                // next length, and the next chunk starts at 12.
                length = encoded[offset].code
            }
            return count
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 67
                    1 -> 7
                    2 -> 103
                    3 -> 7
                    4 -> 43
                    5 -> 94
                    else -> 20
                }
                // Each character is XORed with key xor a salt chosen by its position mod 7, so
                // position 7 reuses the salt of position 0.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        private fun String.toXorChars() = toCharArray().apply {
            // A single-character chunk gets one more XOR pass
            if (size < 2) {
                this[0] = (this[0].code xor 0x14).toChar()
            }
        }
    }
}
