/*
 * Exposes one string through a no-argument function call. The string is decoded once, when the
 * object is initialized, and every call returns that same instance.
 */
package com.jetbrains.toolbox

internal object DecodedTextMessage : () -> String {
    private val decodedText: String = decodeString(24, toCharArrayForDecode(""))

    override operator fun invoke(): String {
        return decodedText
    }

    private fun toCharArrayForDecode(s: String): CharArray {
        val cs = s.toCharArray()
        // A one-character input gets an extra xor with 7 before the positional decoding below.
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 7).toChar()
        }
        return cs
    }

    private fun decodeString(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 126
                1 -> 67
                2 -> 100
                3 -> 50
                4 -> 98
                5 -> 90
                else -> 7
            }
            // Each character is xored with `key xor mask`, where the mask cycles every seven
            // positions. With key 24, index 0 uses 24 xor 126 = 102.
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
