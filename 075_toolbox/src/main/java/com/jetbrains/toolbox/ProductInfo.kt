package com.jetbrains.toolbox

/**
 * Singleton object that holds product information, including product name.
 */
object ProductInfo {
    /**
     * The name of the product.
     */
    @JvmStatic
    var productName: String
        private set

    init {
        val names = unpack("", 63, 33)
        productName = names[1]
        productName = names[0]
    }

    // Chunks follow each other; every chunk after the first is preceded by its length
    private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
        val decoded = ArrayList<String>()
        var length = firstLength
        var position = -1
        while (true) {
            position++
            decoded.add(decode(key, prepareChars(packed.substring(position, position + length))))
            position += length
            if (position >= packed.length) {
                break
            }
            length = packed[position].code
        }
        return decoded
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Single characters get an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 9).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 68
                1 -> 20
                2 -> 41
                3 -> 125
                4 -> 117
                5 -> 12
                else -> 9
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
