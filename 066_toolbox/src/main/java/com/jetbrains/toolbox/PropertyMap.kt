package com.jetbrains.toolbox

/**
 * A set of properties.
 */
public class PropertyMap(private val properties: Map<String, String> = mapOf()) {

    /**
     * Get a property.
     */
    public fun getProperty(key: String): String? {
        return properties[key]
    }

    public fun merge(other: PropertyMap): PropertyMap {
        return PropertyMap(properties + other.properties)
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PropertyMap) return false
        return properties == other.properties
    }

    private companion object {
        // The encoded block is split into length-prefixed pieces, each decoded with the same key.
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            val block = ""
            var count = 0
            var length = 3
            var position = 0
            while (true) {
                table[count++] = decodeChars(60, prepareChars(block.substring(position, position + length)))
                position += length
                if (position >= block.length) break
                length = block[position].code
                position++
            }
            table
        }

        // A one-character piece gets its character flipped before decoding.
        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        // XORs every character with the key and a mask cycling over seven positions.
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 93
                    1 -> 119
                    2 -> 45
                    3 -> 124
                    4 -> 54
                    5 -> 120
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
