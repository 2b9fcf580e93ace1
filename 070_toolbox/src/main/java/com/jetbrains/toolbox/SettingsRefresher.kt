package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ListSender

internal class SettingsRefresher(private val selfApi: SelfApi) {
    suspend operator fun invoke(anyOther: Unit) {
        selfApi.requestSender.emit(
            ListSender.textResponse(
                id = strings[3]!!,
                context = strings[2]!!,
                data = ""
            )
        )

        selfApi.uiHolder.refresh()
    }

    private companion object {
        // Encoded string table in two parts, decoded when the class is loaded
        val strings: Array<String?> = arrayOfNulls(4)

        init {
            val count = readChunks("", '/'.code, 22, strings, 0)
            // This run starts at the count returned above, so its chunk lands after the first
            // run's entries.
            readChunks("", '\u0006'.code, 46, strings, count)
        }

        fun readChunks(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = unmask(key, prepareChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= blob.length) {
                    return count
                }
                chunkLength = blob[position].code
            }
        }

        fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A single-char chunk is XORed with 3 here, and then again inside unmask with key
                // xor mask.
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 9 gives 9 % 7 = 2 and so uses 51, the same mask as index 2.
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 85
                    2 -> 51
                    3 -> 22
                    4 -> 27
                    5 -> 19
                    else -> 3
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
