/*
 * Wraps a Zga store and reads two values from it under decoded keys: an integer level and a string
 * name. Both getters query the store on every access, and isOlderThan and isPositive are derived
 * from level. Equality and hashing use only the store, so two wrappers over equal stores are
 * equal.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class Version4(val store: Zga) {

    /**
     * Fetches both levels from their stores at call time, so comparing level 3 with level 5 gives
     * true.
     */
    fun isOlderThan(other: Version4): Boolean = level < other.level

    val level: Int
        get() = store.Zc(
            strings[1]).getInt()

    val isPositive: Boolean
        get() = level > 0

    val name: String
        get() = store.Zc(strings[3]).getStringOrDefault()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Version4

        // Only store is compared, which matches hashCode and keeps the equals and hashCode
        // contract.
        if (store != other.store) return false

        return true
    }

    override fun hashCode(): Int = store.hashCode()

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the encoded string constants from their two packed blobs.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var index = 0
            var blob = ""
            var count = 4
            var key = 59
            var lastBlob = false
            var offset = -1
            // Walks the first blob in segments whose lengths sit in the char after each segment.
            // It then resets once to the second blob with a new first length and key before
            // stopping.
            while (true) {
                offset++
                result[index++] = decrypt(key, unmask(blob.substring(offset, offset + count)))
                offset += count
                if (offset < blob.length) {
                    count = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                count = 77
                key = 69
                offset = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 57
                    1 -> 56
                    2 -> 60
                    3 -> 39
                    4 -> 42
                    5 -> 80
                    else -> 76
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
