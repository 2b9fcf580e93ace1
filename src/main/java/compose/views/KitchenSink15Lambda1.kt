/*
 * Supplies a string callback that ignores its argument, for places that need a (String) -> Unit
 * but no reaction.
 */
package compose.views

object KitchenSink15Lambda1 : Function1<String, Unit> {
    override fun invoke(s: String) {
    }

    /**
     * Decoded when the object initializes, with key 2; index 0 then uses 2 xor 78 = 76.
     */
    private val parameterName: String = decode(2, prepare(""))

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Single-character input gets an extra XOR with 0x30.
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        return chars
    }

    // XOR with the key and a mask that repeats every seven characters
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 78
                1 -> 70
                2 -> 123
                3 -> 69
                4 -> 44
                5 -> 78
                else -> 48
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
