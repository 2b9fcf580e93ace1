/*
 * Wraps a raw byte array as one message payload, storing the array as given without copying it.
 * The companion decodes one name string at class initialisation by XORing each char with key 127
 * and with a seven-entry table that repeats along the string.
 */
package com.jetbrains.toolbox.interop.handlers

class NativeMessagePayload(val bytes: ByteArray) {
    companion object {
        private val messageName: String = decodeString(127, decodeChars(""))

        private fun decodeChars(_chars: String): CharArray {
            val chars = _chars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor key xor when (i % 7) {
                    0 -> 127
                    1 -> 21
                    2 -> 106
                    3 -> 105
                    4 -> 39
                    5 -> 99
                    else -> 13
                }).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
