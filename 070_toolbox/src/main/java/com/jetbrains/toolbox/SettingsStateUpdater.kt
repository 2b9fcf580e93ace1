package com.jetbrains.toolbox

internal class SettingsStateUpdater(private val selfApi: SelfApi) {
    suspend operator fun invoke(anyOther: ProductInfo) {
        selfApi.sendConfig(
            key = strings[0]!!,
            config = anyOther as PluginConfig
        )
    }

    private companion object {
        // Encoded string table, decoded when the class is loaded
        val strings: Array<String?> = arrayOfNulls(3)

        init {
            readChunks("", '\u001a'.code, 27, strings, 0)
        }

        /**
         * With firstLength 26, the first chunk spans indices 0 to 25 and position becomes 26.
         * blob[26] then gives the next length, and the next chunk starts at 27.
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
            // Only chunks shorter than two chars take this extra XOR with 0x30.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 17
                    2 -> 96
                    3 -> 83
                    4 -> 63
                    5 -> 28
                    else -> 48
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
