/*
 * Implements a suspend callback that forwards an UpdateConfig unchanged to SelfApi.sendMessage,
 * keyed by slot 0 of a string table. The companion fills that table once, at class initialization,
 * by splitting an encoded string into length-prefixed chunks and XOR-decoding each one.
 */
package com.jetbrains.toolbox

internal class SelfApiUpdateCoroutine(private val selfApi: SelfApi) : suspend (UpdateConfig) -> Unit {
    override suspend fun invoke(it: UpdateConfig) {
        selfApi.sendMessage(strings[0], it)
    }
    companion object {
        private val strings: Array<String>

        private fun toXorChars(s: String): CharArray {
            val cArr = s.toCharArray()
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 101).toChar()
            }
            return cArr
        }

        private fun decodeChars(i: Int, cArr: CharArray): String {
            for (index in cArr.indices) {
                val key = when (index % 7) {
                    0 -> 31
                    1 -> 73
                    2 -> 23
                    3 -> 116
                    4 -> 26
                    5 -> 50
                    else -> 101
                }
                cArr[index] = (cArr[index].code xor (i xor key)).toChar()
            }
            // Building a new String from the array and interning it makes equal decoded strings
            // share one pooled instance.
            return java.lang.String(cArr).intern()
        }

        init {
            // Decodes the length-prefixed chunks of the encoded table into the string array
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0017'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decodeChars(107, toXorChars(encoded.substring(offset, offset + chunkLength)))
                // After a chunk, offset points at the next length char. Reaching or passing the
                // end of the encoded string ends the loop, so the last chunk needs no trailing
                // length.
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
