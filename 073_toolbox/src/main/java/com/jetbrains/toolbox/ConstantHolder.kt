/*
 * Builds one string once, when the companion loads, and exposes it through the static constant.
 * decodeChars prepares a character array, and xorDecode then transforms it with key 29 and interns
 * the result.
 */
package com.jetbrains.toolbox

class ConstantHolder {
    companion object {
        @JvmStatic
        val constant : String = xorDecode(29, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()

            if (chars.size < 2) {
                // Only one-character arrays get this extra XOR with 0x30 before the main pass.
                // Longer arrays come back unchanged.
                chars[0] = (chars[0].code xor 0x30).toChar()
            }

            return chars
        }

        private fun xorDecode(i : Int, cs: CharArray): String {
            var indexToDecode = i
            var k = 0
            var charactersToDecode = cs
            val length = cs.size

            while (k < length) {
                // Each character is XORed with the key and with one of seven fixed character codes
                // chosen by k % 7. Position 7 therefore reuses the code of position 0.
                charactersToDecode[k] = when (k % 7) {
                    0 -> 'J'.code xor indexToDecode xor charactersToDecode[k].code
                    1 -> '1'.code xor indexToDecode xor charactersToDecode[k].code
                    2 -> '\u0012'.code xor indexToDecode xor charactersToDecode[k].code
                    3 -> '\b'.code xor indexToDecode xor charactersToDecode[k].code
                    4 -> '\''.code xor indexToDecode xor charactersToDecode[k].code
                    5 -> '!'.code xor indexToDecode xor charactersToDecode[k].code
                    else -> '0'.code xor indexToDecode xor charactersToDecode[k].code
                }.toChar()

                k++
            }

            return String(charactersToDecode).intern()
        }


    }
}
