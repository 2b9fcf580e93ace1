/*
 * Runs a callback from a suspend function. Any Throwable it throws is stopped here and passed,
 * with a decoded text, to W7.i.c, so run returns normally whatever the callback does.
 */
package com.jetbrains.toolbox

import b.a.CY
import org.tinylog.a.W7

private class WorkerRunner(private val callback: kotlin.jvm.functions.Function0<kotlin.Unit>) {

    suspend fun run(scope: CY) {
        try {
            // The callback runs directly on the calling coroutine, not on a new one.
            callback.invoke()
        } catch (e: Throwable) {
            W7.i.c(e, strings[1])
        }
    }

    companion object {
        /**
         * '\n' is char code 10, so the first of the three entries spans ten characters.
         */
        private val strings: Array<String> = decodeTable("", '\n', 6, 3)

        // Each entry is prefixed by its length; the first length is given separately.
        private fun decodeTable(data: String, firstLength: Char, key: Int, count: Int): Array<String> {
            val table = Array(count) { "" }
            var index = 0
            var length = firstLength.code
            var pos = -1
            while (true) {
                // pos starts at -1, so this lands on 0 first and afterwards steps past each length
                // character.
                pos++
                table[index++] = decodeString(key, decodeChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return table
                }
                length = data[pos].code
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character entries get this extra XOR with 0x74 before the shared pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 85
                    1 -> 116
                    2 -> 42
                    3 -> 120
                    4 -> 119
                    5 -> 82
                    else -> 116
                }
                // For key 6 at index 0, the mask is 6 xor 85 = 83.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
