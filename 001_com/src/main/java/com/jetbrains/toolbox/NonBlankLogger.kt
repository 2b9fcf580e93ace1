/*
 * Handles a string only when matcher.b returns true for it: it runs onMatch first, then passes the
 * string to Logger.b after a prefix taken from a decoded table. The companion decodes that table
 * once, from length-prefixed chunks that are each XOR-decoded.
 */
package com.jetbrains.toolbox

import kotlin.text.Bn
import org.tinylog.kotlin.Logger

class NonBlankLogger(private val matcher: Bn, private val onMatch: () -> Unit) : (String) -> Unit {
    override fun invoke(p1: String) {
        logIfNotBlank(p1)
    }

    fun logIfNotBlank(s: String) {
        if (matcher.b(s)) {
             onMatch()
            // The prefix is entry 0 of the decoded table.
            Logger.b(messages[0] + s)
        }
    }

    companion object {
        private val messages: Array<String> = loadMessages()

        // Builds the string table from its encoded form.
        private fun loadMessages(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = "".length
            // The first chunk length is the code of '-', which is 45; each later length is read
            // from the char at the chunk boundary.
            var chunk = '-'.code
            var pos = -1
            while (true) {
                // This skips the length char before reading the chunk.
                pos++
                result[count++] = decode(64, prepare(encoded.substring(pos, pos + chunk)))
                // This lands on the next chunk's length char.
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x4b before decoding.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars and is XORed with key 64; char 8 gives 8 % 7
                // = 1, so it uses mask 117.
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 117
                    2 -> 32
                    3 -> 3
                    4 -> 48
                    5 -> 99
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
