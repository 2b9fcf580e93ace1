/*
 * Formats a byte as exactly two uppercase hex digits and exposes this as a function object. A
 * separate private string table is built on first use with the same position-keyed XOR scheme.
 */
package com.jetbrains.toolbox

internal object HexByteFormatter : (Byte) -> CharSequence {

    override fun invoke(value: Byte) = toHex(value)

    fun toHex(value: Byte): CharSequence {
        // Masking with 0xFF maps the signed byte into 0..255, so -1 gives FF rather than FFFFFFFF.
        // Values below 16 give a single digit and get a leading zero, e.g. 10 gives A and then 0A.
        return Integer.toHexString(value.toInt() and 0xFF).uppercase().let { hex ->
            if (hex.length == 2) hex else "0$hex"
        }
    }

    private fun decodeChars(input: String): CharArray {
        val charArray = input.toCharArray()
        // Only a one-char segment has its char XORed with 0x5d here; longer segments pass to
        // decodeString unchanged.
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 0x5d).toChar()
        }
        return charArray
    }

    private fun decodeString(key: Int, value: CharArray): String {
        var i = 0
        val length2 = value.size
        while (true) {
            if (length2 <= i) {
                return (String(value)).intern()
            }

            val n = when (i % 7) {
                0 -> 72
                1 -> 17
                2 -> 105
                3 -> 113
                4 -> 56
                5 -> 98
                else -> 93
            }

            value[i] = ((n xor key) xor value[i].code).toChar()
            i++
        }
    }

    private val strings = run {
        val strings = Array(3) { "" }
        var i = 0
        val string = """""" + ""
        val length = string.length
        var num = 40
        var startIndex = -1
        while (true) {
            startIndex++
            val item = decodeString(9, decodeChars(string.substring(startIndex, startIndex + num)))
            strings[i++] = item
            startIndex += num
            if (startIndex >= length) {
                break
            }
            num = string[startIndex].code
        }
        strings
    }


}
