/*
 * Edits a builder in place. It reads an array nested under two keys and, if the array has
 * elements, writes a copy without the owner's build number into another nested object. The five
 * keys come from a table that the companion fills once, at class load, from two packed strings
 * decoded with different keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class FilterEntriesLambda(private val owner: ProductEntry) : (fR) -> Unit {

    override fun invoke(builder: fR) {
        filterEntries(builder)
    }

    fun filterEntries(builder: fR) {
        // The lookup reads strings[1] inside the object at strings[0]; toOptionalArray may yield
        // null, and the next check covers that.
        val channels = builder.a(strings[0]).obj().a(strings[1]).toOptionalArray()
        // A null or empty array leaves the builder untouched.
        if (!channels.isNullOrEmpty()) {
            val result = builder.a(strings[3]).obj()
            // Every element whose string equals the owner's build number is dropped; for elements
            // A, B, A and build A, only B is written.
            result.a(strings[4], channels.filter { it.asString() != owner.version.buildNumber }.toJsonArray())
        }
    }

    companion object {
        private val strings: Array<String> = decodeAll()

        // Decodes the obfuscated string table.
        private fun decodeAll(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 6
            var pos = -1
            var key = 99
            var lastPart = false
            // The loop first walks one packed string with key 99. When that string ends, it resets
            // the position and the initial chunk of 6 and switches to key 70 for the second
            // string. lastPart makes the loop stop when the second string ends.
            while (true) {
                pos++
                result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                data = ""
                length = data.length
                chunk = 6
                pos = -1
                key = 70
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a one-character piece gets the extra XOR with 0x7a.
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 indices and is XORed with the key first; for key 99 at
                // index 0 the character is XORed with 99 xor 32 = 67.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 124
                    2 -> 47
                    3 -> 44
                    4 -> 95
                    5 -> 69
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
