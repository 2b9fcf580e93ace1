/*
 * Publishes an error code string by enqueuing, on an ActionHandler, an event name and an object
 * that holds the code under one key. Both names come from a private string table built once from a
 * packed literal.
 */
package com.jetbrains.toolbox

class StringPublisher(private val payload: ActionHandler) : (String) -> Unit {
    override fun invoke(errorCode: String) {
        // Slot 1 is the event name and slot 2 is the key for errorCode.
        payload.enqueue(strings[1], objectOf(strings[2] to errorCode))
    }

    private companion object {
        // Encoded strings, unpacked from length-prefixed chunks of one literal
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val packed = ""
            val length = "".length
            var chunk = 2
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(10, prepare(packed.substring(offset, offset + chunk)))
                // Skipping past the chunk puts offset on the next length character; once offset
                // reaches the literal's length, the table is complete.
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
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling through seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With seed 10 the masks for indices 0 to 6 are 22, 106, 11, 41, 7, 58 and 114.
                val key = when (index % 7) {
                    0 -> 28
                    1 -> 96
                    2 -> 1
                    3 -> 35
                    4 -> 13
                    5 -> 48
                    else -> 120
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
