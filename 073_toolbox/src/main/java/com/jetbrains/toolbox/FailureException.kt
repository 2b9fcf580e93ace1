/*
 * Throwable carrying a plain message, with a companion that decodes one private string once, at
 * class load.
 */
package com.jetbrains.toolbox

class FailureException(message: String) : Throwable(message) {
    companion object {
        private val messageParamName = decrypt(34, decodeChars(""))

        /**
         * Arrays shorter than two characters get their first character XORed with 112; longer
         * arrays are returned unchanged.
         */
        private fun decodeChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]).code.xor(112).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key and with one of seven constants chosen by index
         * modulo 7, so index 8 uses the slot-1 constant; the array is changed in place and the
         * result is interned.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            var length = chars.size
            var seed = key
            var buffer = chars
            var index = 0
            while (length > index) {
                val target = buffer
                val seedCopy = seed
                val position = index
                val curChar = target[position]
                val codeNum = seedCopy
                val slot = index % 7
                target[position] = (curChar.code.xor(when (slot) {
                    0 -> 92
                    1 -> 11
                    2 -> 92
                    3 -> 112
                    4 -> 60
                    5 -> 76
                    else -> 112
                }.xor(codeNum )).toChar())
                index++
            }
            return String(buffer).intern()
        }
    }
}
