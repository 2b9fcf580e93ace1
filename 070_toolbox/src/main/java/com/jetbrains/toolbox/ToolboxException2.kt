/*
 * Defines an exception that only forwards its message to Exception. The companion's private
 * messageArgName is computed once, at companion initialization, by passing a literal through
 * prepare and then decrypt with key 57.
 */
package com.jetbrains.toolbox

class ToolboxException2(message: String) : Exception(message) {
    companion object {


        private fun unmask(c: Char): Char {
            return (c.code xor 0x4d).toChar()
        }

        private fun prepare(str: String): CharArray {
            val cArr = str.toCharArray()
            if (cArr.size >= 2) {
                return cArr
            }
            cArr[0] = unmask(cArr[0])
            return cArr
        }

        // Decodes an obfuscated string with the given key
        private fun decrypt(key: Int, chars: CharArray): String {
            var mask: Int
            for (i in chars.indices) {
                // With key 57, position 0 XORs by 57 xor 123 = 66 and position 6 by 57 xor 77 =
                // 116.
                mask = when (i % 7) {
                    0 -> 123
                    1 -> 73
                    2 -> 113
                    3 -> 71
                    4 -> 125
                    5 -> 18
                    else -> 77
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private
        val messageArgName = decrypt(57, prepare(""))
    }
}
