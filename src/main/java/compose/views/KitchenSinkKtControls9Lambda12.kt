/*
 * A singleton String-to-Unit function that ignores its argument, for places where a callback is
 * required but nothing should happen. When the object loads, it derives a private string through
 * decodeChars and then decode.
 */
package compose.views

internal object KitchenSinkKtControls9Lambda12 : Function1<String, Unit> {
    private val nullCheckMessage = decode(122, decodeChars(""))

    override fun invoke(value: String) {
        // Empty lambda
        
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x26).toChar()
        }
        return chars
    }

    // XORs every char with the key and a repeating seven-value mask
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask depends only on index mod 7, so positions 0, 7 and 14 all use 98.
            val mask = when (index % 7) {
                0 -> 98
                1 -> 69
                2 -> 16
                3 -> 100
                4 -> 119
                5 -> 86
                else -> 38
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
