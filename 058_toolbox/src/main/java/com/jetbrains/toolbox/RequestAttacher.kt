/*
 * Hands the held fR request to another fR: invoking it calls sink.a with the second decoded string
 * and the request. The two-entry string table is decoded as a single block with key 102 when the
 * companion is initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class RequestAttacher(private val request: fR) : (fR) -> Unit {
    override fun invoke(sink: fR) {
        attach(sink)
    }

    private fun attach(sink: fR) {
        sink.a(strings[1], request)
    }

    companion object {
        private val strings: Array<String?>

        init {
            // decodes the packed string table
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                decoded[index++] = decodeString(102, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                // With a single block, the loop ends as soon as pos reaches the end. The first
                // piece is 2 characters long, and the next piece's length comes from the character
                // right after it.
                if (pos >= length) break
                chunk = encoded[pos].code
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 71
                    2 -> 64
                    3 -> 10
                    4 -> 42
                    5 -> 89
                    else -> 4
                }
                // At index 1 the mask is 71, so the factor is 102 xor 71 = 33.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
