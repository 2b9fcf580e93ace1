/*
 * Holds an immutable pair of key and value strings with value-based equality, hashing and a
 * labelled toString. When the class loads, the companion decodes a five-entry string table once,
 * filling it from two blobs in order. It then builds DEFAULT with table entry 1 as the key and an
 * empty value, and namedValue always returns that same instance. toString takes its labels from
 * entries 3 and 0 of the same table.
 */
package com.jetbrains.toolbox

class SharedStore(val key: String, val value: String) {
    companion object NamedValueHolder {
        private val strings: Array<String> = decodeStrings()
        /**
         * DEFAULT must come after strings, because companion properties initialise top to bottom
         * and strings[1] would otherwise still be unset.
         */
        private val DEFAULT = SharedStore(strings[1], "")

        val namedValue: SharedStore
            get() = DEFAULT

        // Two encoded blobs, each a run of length-prefixed segments
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(5)
            // decodeSegments returns the next free slot, so the second blob carries on filling out
            // where the first stopped instead of overwriting it.
            val next = decodeSegments("", 10, 107, out, 0)
            decodeSegments("", 17, 32, out, next)
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        private fun decodeSegments(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 117
                    2 -> 98
                    3 -> 117
                    4 -> 84
                    5 -> 39
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): kotlin.String = strings[3] + key + strings[0] + value + ""

    override fun hashCode(): kotlin.Int = key.hashCode() * 31 + value.hashCode()

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is SharedStore) return false
        return key == other.key && value == other.value
    }
}
