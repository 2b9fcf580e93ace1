/*
 * When the given version token differs from this instance's id and one field of the entry equals
 * the expected value, calls W7.i.c with a message built from the expected value and the token.
 * Inside that branch, if another field of the entry names a path that exists on disk, it also
 * calls W7.i.d with a message around that path.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File

internal class LaunchNotifier(private val ownId: String, private val expected: String) : (versionToken: String, entry: Map<String, String>) -> Unit {
    private companion object {
        // Two encoded blocks, each a run of length-prefixed segments decoded with its own key.
        private val strings: Array<String> = run {
            val result = Array(8) { "" }
            var index = 0
            for ((text, firstLength, key) in arrayOf(Triple("", 8, 73), Triple("", 14, 26))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // The first segment length comes from the triple, and each later length from
                    // the char that follows a segment.
                    result[index++] = decode(key, unpack(text.substring(pos, pos + length)))
                    pos += length
                    if (pos >= text.length) break
                    length = text[pos].code
                    pos++
                }
            }
            result
        }

        private fun unpack(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x4b).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 114
                    1 -> 126
                    2 -> 2
                    3 -> 27
                    4 -> 116
                    5 -> 123
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    override fun invoke(versionToken: String, entry: Map<String, String>) {
        // Both tests must hold; with an equal token or a mismatched field, neither W7 call is
        // made.
        if (versionToken != ownId && entry[strings[6]] == expected) W7.i.c("${strings[3]}$expected${strings[4]}$versionToken").apply {
            // A missing key falls back to an empty path.
            val entryValue = entry[strings[1]] ?: ""
            if (File(entryValue).exists()) W7.i.d(strings[5] + entryValue + strings[7])
        }
    }
}
