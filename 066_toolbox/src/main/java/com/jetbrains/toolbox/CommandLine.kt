/*
 * Wraps a raw argument array and answers flag and option queries against nine option keys. Those
 * keys are decoded from embedded segments when the companion is initialized. Flags test whether a
 * key is present, while version and timestamp read the element right after their key.
 */
package com.jetbrains.toolbox

class CommandLine(private val values: Array<kotlin.String>) {
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val keys: Array<kotlin.String>

        // The option keys are stored encoded and decoded once when the class is loaded.
        init {
            val decoded = arrayOfNulls<kotlin.String>(9)
            // The second segment continues filling from the index the first one returns.
            val count = decodeSegment("", 14, 117, decoded, 0)
            decodeSegment("", 11, 54, decoded, count)
            keys = decoded as Array<kotlin.String>
        }

        private fun decodeSegment(
            data: kotlin.String,
            firstLength: Int,
            seed: Int,
            out: Array<kotlin.String?>,
            start: Int
        ): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                // pos starts at -1, so this step lands on 0 for the first chunk and later skips
                // the length-prefix character. For example, with firstLength 14 the chunk is
                // 0..13, data[14] gives the next length, and that next chunk starts at 15.
                pos++
                out[index++] = decodeString(seed, toXorChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                // Each following chunk is prefixed by its length.
                length = data[pos].code
            }
        }

        private fun toXorChars(s: kotlin.String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before the shared mask is applied.
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): kotlin.String {
            for (i in chars.indices) {
                // The mask cycles every seven characters and is combined with the seed, so the
                // result depends on both position and segment.
                val mask = when (i % 7) {
                    0 -> 69
                    1 -> 63
                    2 -> 106
                    3 -> 93
                    4 -> 103
                    5 -> 52
                    else -> 70
                }
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return kotlin.String(chars).intern()
        }
    }

    /**
     * Each flag is true when its exact key appears at any position in the array.
     */
    val isOffline: Boolean get() = values.indexOf(keys[5]) >= 0
    val isCommunity: Boolean get() = values.indexOf(keys[1]) >= 0
    val isBeta: Boolean get() = values.indexOf(keys[4]) >= 0
    val isPrivate: Boolean get() = values.indexOf(keys[7]) >= 0
    val isLatest: Boolean get() = values.indexOf(keys[3]) >= 0
    val isDeprecated: Boolean get() = values.indexOf(keys[2]) >= 0
    val version: kotlin.String get() = values.lookupValue(keys[8]) ?: ""
    /**
     * A following value that is not a valid Long makes toLong throw NumberFormatException instead
     * of yielding 0.
     */
    val timestamp: Long get() = values.lookupValueAs(keys[0], kotlin.String::toLong) ?: 0L

    private fun Array<kotlin.String>.lookupValue(arg: kotlin.String): kotlin.String? =
        lookupValueAs(arg) { it }

    private fun <T> Array<kotlin.String>.lookupValueAs(
        arg: kotlin.String,
        convert: (kotlin.String) -> T
    ): T? {
        val index = indexOf(arg)

        // Only the first occurrence counts, and it must not be the last element. For example, with
        // size 3 a key at index 1 returns element 2, while a key at index 2 gives null.
        return if (index >= 0 && index < size - 1) {
            convert(this[index + 1])
        } else null
    }

    fun getRawValues(): Array<kotlin.String> = values
}
