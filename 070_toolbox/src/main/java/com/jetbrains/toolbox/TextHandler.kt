/*
 * Wraps each incoming text in a StringPayload and posts it through SelfApi.postConfig under entry
 * 0 of a string table. The companion builds that table once by cutting a packed string into chunks
 * and decoding each in turn. The first chunk is 19 characters long, and each later one is sized by
 * the character after the previous chunk.
 */
package com.jetbrains.toolbox

internal class TextHandler(private val selfApi: SelfApi) : suspend (String) -> Unit {
    companion object {
        // Length-prefixed chunks, each XOR-decoded with a key and a position mask
        private val strings: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val data = ""
            val length = data.length
            var chunk = 19
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(83, unmaskShort(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            table
        }

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 79
                    1 -> 53
                    2 -> 11
                    3 -> 31
                    4 -> 67
                    5 -> 102
                    else -> 83
                }
                // Each char is XORed with key 83 xor a position mask. At position 6 the mask is
                // also 83, so that char is XORed with 0 and stays unchanged.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun invoke(text: String) {
        selfApi.postConfig(
            strings[0],
            StringPayload(text)
        )
    }
}
