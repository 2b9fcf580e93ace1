/*
 * Calls the host's onText when the incoming text matches the third entry of a string table. The
 * table is built once, when the class is first initialized, by XOR-unmasking length-prefixed
 * segments of a packed string.
 */
package com.jetbrains.toolbox

class TextHandler(private val host: ItemReceiver) {
    suspend operator fun invoke(value: String) {
        // The match is by string equality, so any other value falls through and nothing happens.
        when (value) {
            strings[2] -> host.onText()
        }
    }

    companion object {
        // Packed table: each segment is preceded by its length and decoded with this class's key.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var idx = 0
            val encoded = ""
            val count = "".length
            var key = '/'
            var pos = -1
            while (true) {
                pos++
                val segLen = key.code
                decoded[idx++] = intern(8, trim(encoded.substring(pos, pos + segLen)))
                pos += segLen
                if (pos >= count) {
                    break
                }
                key = encoded[pos]
            }
            // The cast lets the nullable array be used as Array<String> without copying it, so the
            // loop must have filled every slot.
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun trim(raw: String): CharArray = raw.toCharArray().apply {
            if (size < 2) {
                this[0] = elementAt(0).code.xor(0x0b).toChar()
            }
        }

        private fun intern(key: Int, chars: CharArray): String {
            var i = 0
            while (chars.size > i) {
                // With key 8, position 0 masks with 8 xor 77 = 69.
                chars[i] = chars[i].code.xor(key.xor(when (i % 7) {
                    0 -> 77
                    1 -> 119
                    2 -> 34
                    3 -> 9
                    4 -> 102
                    5 -> 94
                    else -> 11
                })).toChar()
                ++i
            }
            return String(chars).intern()
        }
    }
}
