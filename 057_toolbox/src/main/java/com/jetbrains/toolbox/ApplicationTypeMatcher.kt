/*
 * Holds a two-entry string table built once, when the companion object is initialised, and reports
 * whether an application type equals the table's second entry. unpackStrings cuts the packed text
 * into pieces, and each piece goes through maskShort and then unscramble before it is stored.
 */
package com.jetbrains.toolbox

@Suppress("UtilityClassWithPublicConstructor")
class ApplicationTypeMatcher private constructor() {

    companion object {
        private val strings: Array<String> = unpackStrings(2, Triple("", 15, 121))

        // Packed string table: every entry after the first is prefixed by its length
        private fun unpackStrings(count: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
            val table = arrayOfNulls<String>(count)
            var next = 0
            for ((packed, firstLength, key) in segments) {
                var length = firstLength
                var pos = -1
                while (true) {
                    pos++
                    table[next++] = unscramble(key, maskShort(packed.substring(pos, pos + length)))
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun maskShort(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven characters, so characters 0 and 7 are both xored
                // with key xor 37.
                val salt = when (i % 7) {
                    0 -> 37
                    1 -> 78
                    2 -> 51
                    3 -> 11
                    4 -> 34
                    5 -> 3
                    else -> 100
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun matchesApplicationType(applicationType: String): Boolean {
        return applicationType == strings[1]
    }
}
