/*
 * Implements a suspend callback that passes a ChannelStatus unchanged to SelfApi.sendMessage under
 * the key in slot 1 of a string table. The companion builds that table once, at class
 * initialization, from length-prefixed chunks that are each XOR-decoded, so the table is filled
 * before any invoke can run.
 */
package com.jetbrains.toolbox

internal class SelfApiNotifyCoroutine(private val selfApi: SelfApi) : suspend (ChannelStatus) -> Unit {
    override suspend fun invoke(it: ChannelStatus) {
        selfApi.sendMessage(strings[1], it)
    }
    companion object {
        private val strings: Array<String>

        private fun toXorChars(s: String): CharArray {
            val cArr = s.toCharArray()
            if (cArr.size < 2) {
                // Only one-character chunks get this extra XOR with 20, which is the same value
                // used as the key for positions where index % 7 is 6.
                cArr[0] = (cArr[0].code xor 20).toChar()
            }
            return cArr
        }

        private fun decodeChars(i: Int, cArr: CharArray): String {
            for (index in cArr.indices) {
                val key = when (index % 7) {
                    0 -> 4
                    1 -> 6
                    2 -> 5
                    3 -> 98
                    4 -> 51
                    5 -> 48
                    else -> 20
                }
                cArr[index] = (cArr[index].code xor (i xor key)).toChar()
            }
            return java.lang.String(cArr).intern()
        }

        init {
            // Decodes the length-prefixed chunks of the encoded table into the string array
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk is 10 chars long. Trace: substring(0, 10) is decoded, offset moves
            // to 10, the char at 10 gives the next length, and the offset++ at the top of the loop
            // then skips that char.
            var chunkLength = '\n'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decodeChars(82, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
