/*
 * Implements a suspend callback that takes an AppManifest, wraps it in a ServiceRef and sends it
 * through SelfApi.sendMessage under the key in slot 1 of a string table. It then calls sendG2 on
 * the global service. The companion decodes that table once, at class initialization, from
 * length-prefixed XOR-encoded chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest

internal class SelfApiSetupCoroutine(private val selfApi: SelfApi) : suspend (AppManifest) -> Unit {
    override suspend fun invoke(it: AppManifest) {
        selfApi.sendMessage(strings[1], ServiceRef(it))
        // This runs only after sendMessage has returned, so on every call it follows the message;
        // if sendMessage throws, this call is skipped.
        selfApi.globalService.sendG2()
    }
    companion object {
        private val strings: Array<String>

        private fun toXorChars(s: String): CharArray {
            val cArr = s.toCharArray()
            if (cArr.size < 2) {
                cArr[0] = (cArr[0].code xor 2).toChar()
            }
            return cArr
        }

        private fun decodeChars(i: Int, cArr: CharArray): String {
            for (index in cArr.indices) {
                val key = when (index % 7) {
                    0 -> 109
                    1 -> 67
                    2 -> 121
                    3 -> 88
                    4 -> 27
                    5 -> 123
                    else -> 2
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
            // The first chunk here is 47 chars long ('/'.code). Each later length comes from the
            // char that follows a chunk, and the loop's offset++ then skips that char.
            var chunkLength = '/'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decodeChars(111, toXorChars(encoded.substring(offset, offset + chunkLength)))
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
