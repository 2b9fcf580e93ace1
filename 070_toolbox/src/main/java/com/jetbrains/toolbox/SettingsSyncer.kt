package com.jetbrains.toolbox

internal class SettingsSyncer(private val selfApi: SelfApi) {
    suspend operator fun invoke(anyOther: Unit) {
        selfApi.showMessage(strings[0]!!)
    }

    private companion object {
        // Encoded string table, decoded when the class is loaded
        val strings: Array<String?> = arrayOfNulls(3)

        init {
            readChunks("", '\r'.code, 3, strings, 0)
        }

        /**
         * The return value, the next free index, is not used here, because only one run fills this
         * table.
         */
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
            // A chunk of one char gets its first char XORed with 0x23 before the per-index
            // masking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 104
                    2 -> 112
                    3 -> 7
                    4 -> 89
                    5 -> 18
                    else -> 35
                }
                // Each char is XORed with key xor mask. With key 3, for example, index 0 uses 3
                // xor 13 = 14.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
