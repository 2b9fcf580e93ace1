/*
 * LogFileChecker checks a name and a string map. When the name differs from ignoredName and the
 * map's value under one decoded key equals expectedValue, it passes a message naming both to
 * W7.i.c. It then reads a path under another key and, if a file exists there, passes a second
 * message with that path to W7.i.d.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class LogFileChecker(private val ignoredName: String, private val expectedValue: String) :
    (String, Map<String, String>) -> Unit {

    override fun invoke(name: String, map: Map<String, String>) {
        // A missing key gives null, which never equals the non-null expectedValue, so such maps
        // are skipped.
        if (name != ignoredName && map[TEXTS[3]] == expectedValue) {
            W7.i.c("${TEXTS[7]}$expectedValue${TEXTS[2]}$name")

            // A missing path falls back to an empty string instead of passing null to File.
            if (File(map[TEXTS[6]] ?: "").exists()) {
                W7.i.d("${TEXTS[0]}${map[TEXTS[6]]}${TEXTS[5]}")
            }
        }
    }

    private companion object {
        // Keys and messages are stored encrypted in two packed blocks
        private val TEXTS: Array<String> = ArrayList<String>(8).also {
            unpack("", '\n', 122, it)
            unpack("", '\u0004', 4, it)
        }.toTypedArray()

        // Splits the length-prefixed segments of a packed block and decodes each one
        private fun unpack(packed: String, firstLength: Char, key: Int, into: MutableList<String>) {
            var length = firstLength.code
            var start = 0
            while (true) {
                into.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) return
                // The character after a segment gives the next segment's length. A block ends once
                // start reaches its length.
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 40
                    2 -> 8
                    3 -> 2
                    4 -> 56
                    5 -> 104
                    else -> 66
                }
                // The position mask is combined with the key, so the same block decodes to
                // different text under a different key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
