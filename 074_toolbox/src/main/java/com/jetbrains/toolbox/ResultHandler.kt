/*
 * Turns a Boolean-and-String pair into an ItemKindE and passes it to the host's dispatch with the
 * third entry of a string table. The table is built once, when the class is first initialized, by
 * cutting a packed string into length-prefixed segments and XOR-unmasking each one.
 */
package com.jetbrains.toolbox

class ResultHandler(private val host: ItemReceiver) {
    suspend operator fun invoke(result: Pair<Boolean, String>) {
        // The pair's first value becomes ItemKindE's first argument and its second value becomes
        // the second argument.
        host.dispatch(strings[2], ItemKindE(result.first, result.second))
    }

    companion object {
        // Packed table: each segment is preceded by its length and decoded with this class's key.
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var idx = 0
            val encoded = ""
            val count = "".length
            var key = '\n'
            var pos = -1
            while (true) {
                pos++
                val segLen = key.code
                decoded[idx++] = intern(49, trim(encoded.substring(pos, pos + segLen)))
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
                this[0] = elementAt(0).code.xor(0x74).toChar()
            }
        }

        private fun intern(key: Int, chars: CharArray): String {
            var i = 0
            while (chars.size > i) {
                // With key 49, position 0 masks with 49 xor 74 = 123.
                chars[i] = chars[i].code.xor(key.xor(when (i % 7) {
                    0 -> 74
                    1 -> 60
                    2 -> 43
                    3 -> 79
                    4 -> 35
                    5 -> 8
                    else -> 116
                })).toChar()
                ++i
            }
            return String(chars).intern()
        }
    }
}
