package com.jetbrains.toolbox

data class UpdateFeed
/**
 * Creates a new UpdateFeed instance.
 *
 * @param feedItems the feed items
 * @param patchItems the patch items
 */(
    /**
     * Gets the update feed items.
     *
     * @return the feedItems
     */
    val feedItems: List<ProductInfo2>,
    /**
     * Gets the update patch items.
     *
     * @return the patchItems
     */
    val patchItems: List<ConfigWrapper>
) {

    override fun toString(): String {
        return strings[3] +
                feedItems +
                strings[1] +
                patchItems + ""
    }

    companion object {
        // Decodes the string table from two blocks, each with its own key;
        // every entry after the first of a block is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 10
            var offset = -1
            var key = 88
            var secondBlock = false
            while (true) {
                offset++
                result[index++] = decrypt(key, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                } else if (!secondBlock) {
                    encoded = ""
                    length = encoded.length
                    chunkLength = 9
                    offset = -1
                    key = 7
                    secondBlock = true
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decrypt(
            key: Int,
            chars: CharArray
        ): String {
            for (n in chars.indices) {
                val mask = when (n % 7) {
                    0 -> 101
                    1 -> 2
                    2 -> 84
                    3 -> 15
                    4 -> 21
                    5 -> 45
                    else -> 96
                }
                chars[n] = (chars[n].code
                        xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
