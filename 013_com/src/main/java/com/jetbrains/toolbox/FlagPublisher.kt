/*
 * Publishes a boolean and an optional text through an ActionHandler's enqueue, together with an
 * event name and two field keys from a private string table. The companion builds the table once,
 * on first use. Each packed literal is cut into chunks whose lengths are read from the data
 * itself. Every chunk passes through prepare and then decode, and the results fill the array in
 * order.
 */
package com.jetbrains.toolbox

class FlagPublisher(private val payload: ActionHandler) : (Pair<Boolean, String?>) -> Unit {
    override fun invoke(result: Pair<Boolean, String?>) {
        val flag: Boolean = result.first
        val text: String? = result.second
        // The event name is slot 2; the object maps slot 3 to the flag and slot 0 to the text,
        // which may be null.
        payload.enqueue(strings[2], objectOf(strings[3] to flag, strings[0] to text))
    }

    private companion object {
        // Encoded strings, unpacked from length-prefixed chunks of two literals with different seeds
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(4)
            // count is not reset between the two loops, so the second literal fills the slots
            // after those the first one filled.
            var count = 0
            var packed = ""
            var length = "".length
            var chunk = 7
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(83, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            packed = ""
            length = "".length
            chunk = 17
            offset = -1
            while (true) {
                offset++
                result[count++] = decode(90, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character chunks get an extra XOR before decoding
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling through seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With seed 83 the mask at index 0 is 83 xor 42 = 121, and the seven-step cycle
                // starts again at index 7.
                val key = when (index % 7) {
                    0 -> 42
                    1 -> 42
                    2 -> 97
                    3 -> 4
                    4 -> 11
                    5 -> 2
                    else -> 91
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
