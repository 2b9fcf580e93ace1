/*
 * Reacts to a bare signal by calling SelfApi.postConfig with entry 1 of a string table and no
 * payload. The companion fills the table once by cutting a packed string into chunks and passing
 * each through unmaskShort and decode. After the first chunk, each length is read from the
 * character that follows the previous chunk.
 */
package com.jetbrains.toolbox

internal class SignalCallHandler(private val selfApi: SelfApi) : suspend (Unit) -> Unit {
    companion object {
        // Length-prefixed chunks, each XOR-decoded with a key and a position mask
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 10
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(118, unmaskShort(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            table
        }

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk is first XORed with 0x65, and longer chunks skip this step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 10
                    1 -> 76
                    2 -> 49
                    3 -> 87
                    4 -> 48
                    5 -> 18
                    else -> 101
                }
                // Key 118 with mask 10 at position 0 gives 118 xor 10 = 124.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun invoke(signal: Unit) {
        selfApi.postConfig(strings[1])
    }
}
