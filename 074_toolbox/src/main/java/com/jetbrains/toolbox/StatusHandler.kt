/*
 * Passes each JsonPayload unchanged to the host's dispatch, tagged with the second entry of a
 * three-slot string table. The table is built once, when the class is first initialized, by
 * cutting a packed string into length-prefixed segments and XOR-unmasking each one.
 */
package com.jetbrains.toolbox

class StatusHandler(private val host: ItemReceiver) {
    suspend operator fun invoke(value: JsonPayload) {
        host.dispatch(strings[1], value)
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
                // After a segment, pos sits on the next length character, so this increment steps
                // over it. Starting pos at -1 makes the first pass begin at 0.
                pos++
                val segLen = key.code
                decoded[idx++] = intern(100, trim(encoded.substring(pos, pos + segLen)))
                pos += segLen
                if (pos >= count) {
                    break
                }
                key = encoded[pos]
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun trim(raw: String): CharArray = raw.toCharArray().apply {
            if (size < 2) {
                // A one-character segment is XORed once more with 0x15.
                this[0] = elementAt(0).code.xor(0x15).toChar()
            }
        }

        private fun intern(key: Int, chars: CharArray): String {
            var i = 0
            while (chars.size > i) {
                // With key 100, position 0 masks with 100 xor 18 = 118, and i % 7 makes position 7
                // reuse that mask.
                chars[i] = chars[i].code.xor(key.xor(when (i % 7) {
                    0 -> 18
                    1 -> 118
                    2 -> 17
                    3 -> 19
                    4 -> 71
                    5 -> 9
                    else -> 21
                })).toChar()
                ++i
            }
            return String(chars).intern()
        }
    }
}
