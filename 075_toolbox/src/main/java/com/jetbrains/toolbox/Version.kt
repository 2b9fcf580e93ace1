/*
 * Wraps an fR value and reads two fields from it by keys from the string table: an integer rank
 * and a name. The rank drives isPositive and isOlderThan and is recomputed on every call, with
 * nothing cached. Equality and hashCode depend only on the wrapped fR value.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Version(private val version: fR) {
    val isPositive: Boolean
        get() = getRank() > 0

    fun getValue(): fR {
        return version
    }

    /**
     * Looks up the table key at index 1 in the wrapped value and converts the result with getInt.
     */
    fun getRank(): Int {
        return getInt(version.a(strings[1]))
    }

    val name: String
        get() = getString(version.a(strings[0]))

    /**
     * For example, ranks 3 and 5 give true for the first compared with the second and false the
     * other way round. Equal ranks give false both ways, even when equals says the two versions
     * differ.
     */
    fun isOlderThan(other: com.jetbrains.toolbox.Version): Boolean {
        return getRank() < other.getRank()
    }

    /**
     * The runtime classes must match exactly, so a subclass instance is never equal to this one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as com.jetbrains.toolbox.Version
        if (version != other.version) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return version.hashCode()
    }

    companion object {
        private val strings: Array<String>

        /**
         * Two-block decoding with key 104 and first length 4, then key 114 and first length 77.
         */
        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 4
            var index = -1
            var key = 104
            var lastBlock = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, toXorChars(data.substring(index, index + partLength)))
                index += partLength
                if (index < length) {
                    partLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block is decoded with its own key.
                lastBlock = true
                data = ""
                length = data.length
                partLength = 77
                index = -1
                key = 114
            }
            strings = decoded as Array<String>
        }

        /**
         * A single-character segment gets an extra XOR with 100.
         */
        private fun toXorChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 100).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor (when (index % 7) {
                    0 -> 115
                    1 -> 28
                    2 -> 127
                    3 -> 108
                    4 -> 51
                    5 -> 122
                    else -> 100
                }))).toChar()
            }
            return String(chars).intern()
        }
    }
}
