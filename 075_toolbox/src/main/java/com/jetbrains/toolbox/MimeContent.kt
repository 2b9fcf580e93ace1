/*
 * MimeContent carries a byte payload together with its MIME type string. It does not override
 * equals or hashCode, so two instances are equal only if they are the same object. Its companion
 * decodes a two-entry string table from one length-prefixed source when the companion is
 * initialized.
 */
package com.jetbrains.toolbox

class MimeContent(
    val data: ByteArray,
    val mimeType: String,
) {
    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x6d
                    1 -> 0x30
                    2 -> 0x21
                    3 -> 0x7b
                    4 -> 0x14
                    5 -> 0x21
                    else -> 0x38
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table; each segment is prefixed by its length
        private val strings = run {
            val N = 2
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 8
            // Each pass decodes one segment with key 0x2f and stores it, stopping when p reaches
            // the end of the source; a third segment would make result[i++] throw
            // ArrayIndexOutOfBoundsException.
            while (true) {
                val t = ++p
                val s0 = s.substring(t, t + e)
                val s1 = decode(0x2f, toXorChars(s0))
                result[i++] = s1
                p += e
                if (p >= j) break
                e = s[p].code
            }
            result
        }

    }
}
