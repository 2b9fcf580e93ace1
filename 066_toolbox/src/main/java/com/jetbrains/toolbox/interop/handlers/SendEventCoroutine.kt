/*
 * Sends the response for an ItemRecord to the injected Do client: run asks RequestRouter for the
 * response to the item, then passes it to the client's a method. The companion object decodes a
 * private two-entry string table once, on first load.
 */
package com.jetbrains.toolbox.interop.handlers

import c.a.a.Do
import com.jetbrains.toolbox.ItemRecord

class SendEventCoroutine(private val client: Do) {
    companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as length-prefixed parts
        init {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var partLength = '\n'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(25, prepare(data.substring(index, index + partLength)))
                index += partLength
                if (index >= length) {
                    break
                }
                partLength = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with key xor the mask for its position mod 7; with key 25,
            // character 0 gets 25 xor 67 and character 6 gets 25 xor 97.
            for (k in chars.indices) {
                val mask = when (k % 7) {
                    0 -> 67
                    1 -> 78
                    2 -> 35
                    3 -> 52
                    4 -> 127
                    5 -> 54
                    else -> 97
                }
                chars[k] = (chars[k].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled String instance, so equal decoded entries share one
            // object.
            return String(chars).intern()
        }
    }

    suspend fun run(item: ItemRecord) {
        val response = RequestRouter.getResponse(item)
        client.a(response)
    }
}
