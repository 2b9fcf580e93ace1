package com.jetbrains.toolbox

/**
 * Pairs an artifact with its channel location and optional details.
 */
class ItemWithDetails(
    val info: ChannelLocation,
    val version: Artifact,
    val bundle: ItemDetails?
) {

    fun describe(): String = "${strings[1]}${info.channelId}${strings[3]}${version.sign()}}"

    companion object {
        // String table decoded from the encoded blobs when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(4).also { table ->
            val count = decodeChunks("", 10, 127, table, 0)
            decodeChunks("", 7, 55, table, count)
        } as Array<String>

        // Each chunk's length is given by the character in front of it; the first length is passed in.
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[count++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 17
                    2 -> 52
                    3 -> 107
                    4 -> 27
                    5 -> 113
                    else -> 35
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
