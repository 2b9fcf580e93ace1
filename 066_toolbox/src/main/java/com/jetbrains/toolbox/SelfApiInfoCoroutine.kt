/*
 * Emits an error response into the API message flow, built from two table strings and the two
 * numbers of an IntPair joined by a space. The companion fills its four-slot table once at class
 * initialization from two packed strings, each decoded with its own starting chunk length and key.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.RequestRouter

internal class SelfApiInfoCoroutine(
    private val api: SelfApi
) {
    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes two packed tables, each split into length-prefixed chunks with its own key
        private fun decodeStrings(): Array<String> {
            val result = Array(4) { "" }
            var count = 0
            var packed = ""
            var chunkLength = 6
            var index = -1
            var key = 3
            var secondPart = false
            while (true) {
                index++
                result[count++] = unscramble(key, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                // More chunks remain in the current table, so the character at index gives the
                // next length and the loop continues without the reset below.
                if (index < packed.length) {
                    chunkLength = packed[index].code
                    continue
                }
                // The flag stops decoding after the second table; at the end of the first, the
                // state is reset so the second table's chunks keep filling the same result array
                // with key 68.
                if (secondPart) {
                    break
                }
                packed = ""
                chunkLength = 10
                index = -1
                key = 68
                secondPart = true
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 93
                    2 -> 80
                    3 -> 68
                    4 -> 12
                    5 -> 86
                    else -> 57
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    public suspend fun run(nodeInfo: IntPair) {
        // The detail text is first, a space, then second, so a pair of 4 and 7 becomes "4 7".
        api.get_messageFlow().emit(
            RequestRouter.createErrorResponse(
                strings[3],
                strings[0],
                StringBuilder().append(nodeInfo.first).append(' ').append(nodeInfo.second).toString()
            )
        )
    }
}
