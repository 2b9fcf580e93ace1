/*
 * Turns each ProductInfo into a text response emitted on SelfApi.requestSender, built from table
 * entries 1 and 3 and the major and minor values joined by a space. The companion builds the table
 * once from two packed blocks, each with its own key. It runs unmaskShort and decode on each chunk
 * before storing it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ListSender

internal class ProductInfoHandler(private val selfApi: SelfApi) : suspend (ProductInfo) -> Unit {
    companion object {
        // Two length-prefixed blocks, each decoded with its own key
        private val strings: Array<String> = run {
            val table = Array(4) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = 10
            var pos = -1
            var key = 34
            var secondBlock = false
            while (true) {
                pos++
                table[index++] = decode(key, unmaskShort(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // When the first block ends, the loop resets to a second block with a first chunk
                // length of 47 and key 121. Reaching the end of that block breaks out, and both
                // blocks fill one shared index sequence.
                if (secondBlock) break
                secondBlock = true
                data = ""
                length = data.length
                chunk = 47
                pos = -1
                key = 121
            }
            table
        }

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (pos in chars.indices) {
                val mask = when (pos % 7) {
                    0 -> 92
                    1 -> 42
                    2 -> 43
                    3 -> 9
                    4 -> 95
                    5 -> 14
                    else -> 42
                }
                // With key 34, position 0 XORs with 34 xor 92 = 126.
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun invoke(event: ProductInfo) {
        selfApi.requestSender.emit(ListSender.textResponse(strings[1], strings[3], "${event.major} ${event.minor}"))
    }
}
