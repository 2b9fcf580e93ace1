package com.jetbrains.toolbox

class ReleaseMetadata(private val values: Array<String>) {

    val isSilent get() = values.contains(keys[1])
    val isPortable get() = values.contains(keys[7])
    val isPreview get() = values.contains(keys[4])
    val isManaged get() = values.contains(keys[8])
    val isLocked get() = values.contains(keys[6])
    val isEnabled get() = values.contains(keys[0])

    val channelName get() = values.getValue(keys[5]) ?: ""

    val timestamp: Long get() = values.getValueAs(keys[2]) { s: String -> s.toLongOrNull() } ?: 0

    /**
     * Returns the raw values that [ReleaseMetadata] is built from.
     */
    fun getValues(): Array<String> = values

    companion object {
        // Decoded from two packed segments: each entry is prefixed by its length.
        @Suppress("UNCHECKED_CAST")
        private val keys: Array<String> = run {
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            for ((packed, firstLength, seed) in listOf(Triple("", 23, 125), Triple("", 10, 92))) {
                var offset = -1
                var length = firstLength
                while (true) {
                    offset++
                    decoded[count++] = decode(seed, toChars(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    length = packed[offset].code
                }
            }
            decoded as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 120
                    2 -> 105
                    3 -> 69
                    4 -> 35
                    5 -> 16
                    else -> 3
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Returns the element that follows [key] in the array.
         * Returns null if there is no such element.
         */
        private fun Array<String>.getValue(key: String) = getValueAs(key) { it }

        /**
         * Returns the element that follows [key] in the array, converted using [convert].
         * Returns null if there is no such element or it couldn't be converted.
         */
        private fun <T> Array<String>.getValueAs(key: String, convert: (String) -> T?): T? {
            val index = indexOf(key)
            return if (index in 0..(this.lastIndex - 1)) {
                convert(this[index + 1])
            } else {
                null
            }
        }
    }
}
