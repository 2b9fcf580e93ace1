/*
 * Reads a value from a sectioned text file and wraps it in a UrlRequest for use as a
 * computeIfAbsent mapping function. A companion table of strings, built once on class load,
 * supplies the section marker, the continuation prefix, the split pattern and the wanted key. If
 * nothing matches or the file is absent, UrlRequest.empty() is returned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UrlRequest
import java.io.File
import java.util.function.Function

internal class ProjectConfigLoader(
    val file: File,
) : Function<String, UrlRequest> {
    companion object {

        // encrypted string table, decoded once on class load
        private val strings: Array<String> = decodeStrings()

        /**
         * Each Triple gives packed text, the first segment's length as a char code, and a key.
         * After each segment, one char gives the next segment's length. Segments fill the result
         * in order.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(5) { "" }
            var count = 0
            for ((packed, firstLength, key) in listOf(Triple("", '\u0011', 11), Triple("", '\u0011', 29))) {
                var length = firstLength.code
                var pos = 0
                while (true) {
                    result[count++] = decode(key, mask(packed.substring(pos, pos + length)))
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos].code
                    pos++
                }
            }
            return result
        }

        /**
         * Only one-char segments get the extra XOR with 0x18; longer segments pass through
         * unchanged.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        /**
         * Char i is XORed with key xor table[i % 7], so the table repeats every seven chars.
         */
        private fun decode(key: Int, chars: CharArray): String {
            val table = intArrayOf(68, 18, 4, 117, 29, 5, 24)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The key string s is not used; the result depends only on the file.
     */
    override fun apply(s: String): UrlRequest {
        if (file.exists()) {
            // looks for the value line within the marked section of the file
            var flag = false
            for (item in file.readLines()) {
                if (item.startsWith(strings[0])) {
                    flag = true
                    continue
                }
                // Once flag is cleared, later lines are skipped until another line starts with
                // strings[0]. The line that cleared it is still split and checked below.
                if (flag) {
                    if (item.startsWith("") && !item.startsWith(strings[3])) {
                        flag = false
                    }
                    val parts = item.split(Regex(strings[4])).filter { it.isNotEmpty() }

                    // Only the first two non-empty pieces matter. For example, pieces [strings[1],
                    // "a", "b"] give UrlRequest("a").
                    if (parts.size > 1 && parts[0] == strings[1]) {
                        return UrlRequest(parts[1])
                    }
                }
            }
        }
        return UrlRequest.empty()

    }
}
