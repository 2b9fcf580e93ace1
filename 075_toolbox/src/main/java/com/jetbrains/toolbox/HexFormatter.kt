/*
 * Formats a byte as exactly two uppercase hex digits. Because the object is itself a (Byte) ->
 * CharSequence, it can be handed to anything expecting that shape, such as a joinToString
 * transform. The private string table in the same object is decoded when the object is
 * initialized, and toHex does not depend on it.
 */
package com.jetbrains.toolbox

internal object HexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = toHex(b)

    /**
     * Masking with 0xff maps negative bytes into 0..255, so (-1).toByte() gives "FF" rather than
     * "FFFFFFFF"; a value under 16, such as 10, yields "A", which the length check pads to "0A".
     */
    fun toHex(b: Byte): CharSequence =
        Integer.toHexString(b.toInt() and 0xff).uppercase().let {
            val sb = StringBuilder()
            if (it.length != 2) sb.append('0').append(it) else sb.append(it)
            sb.toString()
        }
    // Encrypted string table, decoded from one length-prefixed block
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val values = arrayOfNulls<String>(3)
        var index = 0
        val source = ""
        val length = source.length
        // The first segment is 40 chars; later lengths come from the char code that follows each
        // segment.
        var segment = 40
        var pos = -1
        while (true) {
            pos++
            values[index++] = decodeString(76, toXorChars(source.substring(pos, pos + segment)))
            pos += segment
            if (pos >= length) break
            segment = source[pos].code
        }
        values as Array<String>
    }
    /**
     * The mask cycles on index % 7, and each char is XORed with key xor that mask.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 71
                1 -> 53
                2 -> 98
                3 -> 101
                4 -> 10
                5 -> 90
                else -> 99
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    private fun toXorChars(s: String): CharArray {
        val c = s.toCharArray()
        if (c.size < 2) c[0] = (c[0].code xor 99).toChar()
        return c
    }
}
