package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.ListSender

internal class SettingsKeyHandler(private val selfApi: SelfApi) {
    suspend operator fun invoke(anyOther: String) {
        selfApi.requestSender.emit(
            ListSender.textResponse(
                id = strings[1]!!,
                context = strings[2]!!,
                data = anyOther
            )
        )
    }

    private companion object {
        // Encoded string table in two parts, decoded when the class is loaded
        val strings: Array<String?> = arrayOfNulls(4)

        init {
            // count is the first slot left unused by this run, so the second run appends to the
            // table rather than overwriting it.
            val count = readChunks("", '/'.code, 78, strings, 0)
            readChunks("", '\u0006'.code, 40, strings, count)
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
            // Only a chunk of one char gets this extra XOR on its first char. Longer chunks reach
            // unmask unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 62
                    2 -> 11
                    3 -> 17
                    4 -> 27
                    5 -> 16
                    else -> 70
                }
                // XOR with (key xor mask) undoes itself, so running unmask twice with the same key
                // returns the original chars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
