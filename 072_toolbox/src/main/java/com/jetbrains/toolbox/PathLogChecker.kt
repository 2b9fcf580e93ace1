/*
 * Called with an id and its attribute map, it skips its own id and any entry whose attribute under
 * one key differs from expectedValue. Otherwise it logs a message naming that value and the id,
 * then logs the path stored under another key when a file exists there. Keys and message parts
 * come from one table filled at class load by two unpack passes, so indices count across both
 * passes.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

private class PathLogChecker(
    val ownName: String,
    val expectedValue: String
) : (String, Map<String, String>) -> Unit {

    override fun invoke(id: String, attrs: Map<String, String>) {

        // Entries matching ownName return before any lookup, so it never logs about itself.
        if (id == ownName) return

        if (attrs[attributeMap[5]] != expectedValue) return

        W9.i.c("${attributeMap[0]}$expectedValue${attributeMap[2]}$id")

        // A missing attribute becomes an empty string rather than null, so File always receives a
        // non-null path.
        val rawPath = attrs[attributeMap[1]].orEmpty()
        if (File(rawPath).exists()) {
            W9.i.d("${attributeMap[4]}$rawPath${attributeMap[3]}")
        }
    }

    companion object {
        // ключи и тексты хранятся зашифрованными и расшифровываются при загрузке класса
        private val attributeMap: Array<String> = mutableListOf<String>().also {
            // Strings from this pass come first in attributeMap; those from the second pass are
            // appended after them.
            unpack("", 33, 33, it)
            unpack("", 8, 58, it)
        }.toTypedArray()

        // строка состоит из кусков, перед каждым следующим куском стоит его длина
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                out.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 56
                    1 -> 109
                    2 -> 103
                    3 -> 92
                    4 -> 113
                    5 -> 1
                    else -> 116
                }
                // With key 33 at index 0 the char is XORed with 33 xor 56 = 25.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
