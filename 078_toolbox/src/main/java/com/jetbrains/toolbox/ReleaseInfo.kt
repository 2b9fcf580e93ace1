/*
 * An immutable value of a name, a timestamp and a ContentKey source. Equality and hashing cover
 * all three fields, and toString joins them with separators from the companion string table, as a
 * data class over these fields would. The table is decoded once when the companion is first
 * initialised.
 */
package com.jetbrains.toolbox

/**
 * All three fields are val, so an instance's equality and hash stay fixed as long as source's own
 * do.
 */
class ReleaseInfo(val name: String, val timestamp: Long, val source: ContentKey) {



    companion object {
            private val strings: Array<String>

            // decodes the string table from its two encoded blocks
            init {
                // There are five slots, filled from two blocks: key 2 with chunk 11, then key 121
                // with chunk 15.
                val decoded = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = "".length
                var chunk = 11
                var index = -1
                var key = 2
                var secondBlock = false
                while (true) {
                    index++
                    decoded[count++] = decodeString120(key, xorChars120(encoded.substring(index, index + chunk)))
                    index += chunk
                    if (index < length) {
                        chunk = encoded[index].code
                        continue
                    }
                    // The first end of input switches to the second block; the second end stops
                    // the loop.
                    if (secondBlock) {
                        break
                    }
                    encoded = ""
                    length = "".length
                    chunk = 15
                    index = -1
                    key = 121
                    secondBlock = true
                }
                strings = decoded as Array<String>
            }

            /**
             * A one-character value is XORed with 0x53; longer values are unchanged.
             */
            private fun xorChars120(value: String): CharArray {
                val chars = value.toCharArray()
                if (chars.size < 2) {
                    chars[0] = chars[0].code.xor(0x53).toChar()
                    return chars
                }

                return chars
            }

            /**
             * Each character is XORed with key XOR a value chosen by position mod 7, and the
             * result is interned so equal strings share one instance.
             */
            private fun decodeString120(key: Int, arr: CharArray): String {
                var i = 0
                var i2 = i
                while (i < arr.size) {
                    when (i % 7) {
                        0 -> {
                            i2 = 58
                        }
                        1 -> {
                            i2 = 51
                        }
                        2 -> i2 = 30
                        3 -> {
                            i2 = 83
                        }
                        4 -> i2 = 11
                        5 -> {
                            i2 = 81
                        }
                        else -> i2 = 83
                    }
                    arr[i] = arr[i].code.xor(key.xor(i2)).toChar()
                    i++
                }
                return String(arr).intern()
            }

    }

    /**
     * Separators come in the order entry 2, entry 3, entry 1, and source is rendered by its own
     * toString. The trailing "" adds nothing.
     */
    override fun toString(): String {
        return strings[2] + name + strings[3] + timestamp + strings[1] + source + ""
    }

    override fun hashCode(): Int {
        // Combines the fields with multiplier 31. For field hashes 1, 2 and 3, the result is 31 *
        // (31 * 1 + 2) + 3 = 1026, and timestamp hashes via Long.hashCode.
        return 31 * (31 * name.hashCode() + timestamp.hashCode()) + source.hashCode()
    }


    /**
     * Identity returns true at once. Otherwise the other object must be a ReleaseInfo with an
     * equal name, timestamp and source, and anything else, including null, gives false.
     */
    override fun equals(other: Any?): Boolean {
            if (this !== other) {
                if (other is ReleaseInfo && this.name == other.name && (this.timestamp == other.timestamp && this.source == other.source)) {
                    return true
                }

                return false
            }

            return true
    }
}
