/*
 * Groups a ChannelInfo, a ProductInfo2 version and an optional PatchSet. describe builds a
 * one-line text from the channel id and the version's signedRequest, and the patch set is not part
 * of that text. The labels come from a four-entry string table decoded when the class is
 * initialized, reading from two source strings.
 */
package com.jetbrains.toolbox

class DownloadTask(
    val info: ChannelInfo,
    val version: ProductInfo2,
    val patchSet: PatchSet?,
) {
    fun describe(): String {
        // Uses slots 1 and 3 as labels; slots 0 and 2 are not read here.
        return "${strings[1]}${info.channelId}${strings[3]}${version.signedRequest}}"
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = blob.length
            // The first blob starts with a 7-char chunk under key 44; the second blob, set up
            // below, starts with 10 chars under key 113.
            var chunkLength = 7
            var offset = -1
            var key = 44
            var secondBlob = false

            // Every chunk after the first is preceded by a char holding its length.
            while (true) {
                offset++
                decoded[count++] = decode(key, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                // The second pass runs only once, because secondBlob is set before the loop
                // repeats.
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 10
                offset = -1
                key = 113
                secondBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // One-char chunks are first XORed with 0x7f.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Under key 44, char 3 uses the mask 44 xor 112 = 92.
                val k = when (i % 7) {
                    0 -> 71
                    1 -> 6
                    2 -> 63
                    3 -> 112
                    4 -> 18
                    5 -> 42
                    else -> 127
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
