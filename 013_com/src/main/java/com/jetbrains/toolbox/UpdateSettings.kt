package com.jetbrains.toolbox

data class UpdateSettings
/**
 * Creates a new UpdateSettings instance.
 *
 * @param isAutoUpdate the automatic update
 * @param qualityLevel the quality level
 */(
    /**
     * Gets a value indicating whether this UpdateSettings is autoUpdate.
     *
     * @return the isAutoUpdate
     */
    val isAutoUpdate: Boolean,
    /**
     * Gets the quality level.
     *
     * @return the qualityLevel
     */
    val qualityLevel: Int
) {

    override fun toString(): String {
        return strings[0] +
                isAutoUpdate +
                strings[1] +
                qualityLevel + ""
    }

    companion object {
        // Decodes the string table; every entry after the first is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 33
            var offset = -1
            while (true) {
                offset++
                result[index++] = decrypt(90, toChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decrypt(
            key: Int,
            chars: CharArray
        ): String {
            for (n in chars.indices) {
                val mask = when (n % 7) {
                    0 -> 37
                    1 -> 101
                    2 -> 45
                    3 -> 118
                    4 -> 87
                    5 -> 57
                    else -> 71
                }
                chars[n] = (chars[n].code
                        xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
