/*
 * Holds one feed result with value semantics: a generation time, the included feed names, release
 * items and patch artifacts. toString interleaves labels from a string table with the four fields.
 * hashCode and equals use the same four fields, so they agree. The table is built once in the
 * companion object with the same chunked XOR scheme, using its own keys and masks.
 */
package com.jetbrains.toolbox

class FeedResponse(val feedGenerationTime: String, val includedFeeds: List<String>, val feedItems: List<ReleaseInfo2>, val patches: List<DownloadArtifact>) {

    override fun toString(): String {
        val builder = StringBuilder()
        // The labels sit between the fields in a fixed order, and each list prints through its own
        // toString.
        return builder.append(strings[0]).append(feedGenerationTime).append(strings[3]).append(includedFeeds).append(strings[6]).append(feedItems).append(strings[2]).append(patches).append("").toString()
    }

    override fun hashCode(): Int {
        // For field hashes a, b, c and d, the result is ((a*31+b)*31+c)*31+d, computed in Int
        // arithmetic, which wraps on overflow.
        var result = feedGenerationTime.hashCode()
        result = result * 31 + includedFeeds.hashCode()
        result = result * 31 + feedItems.hashCode()
        result = result * 31 + patches.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedResponse) return false
        // List fields compare element by element and in order, so the same items in a different
        // order are not equal.
        return feedGenerationTime == other.feedGenerationTime && includedFeeds == other.includedFeeds && feedItems == other.feedItems && patches == other.patches
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table in two passes with different keys.
        private fun decodeStrings(): Array<String> {
            val result = Array(8) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            // Only the first chunk has a fixed length. Each later length is read from the
            // character that precedes the chunk.
            var chunkLength = 45
            var pos = -1
            outer@ while (true) {
                var key = 125
                pos++
                var chunk: String = encoded.substring(pos, pos + chunkLength)
                var state = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(chunk))
                    if (state == 0) {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos >= length) break@outer
                        chunkLength = encoded[pos].code
                    } else {
                        result[count++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = encoded[pos].code
                            continue@outer
                        }
                        // Switching to the second input resets the position to -1, so the
                        // increment that follows lands on index 0.
                        encoded = ""
                        length = encoded.length
                        chunkLength = 12
                        pos = -1
                    }
                    key = 121
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength)
                    state = 0
                }
            }
            return result
        }

        @JvmStatic
        private fun decodeChars(chunk: String): CharArray {
            val chars: CharArray = chunk.toCharArray()
            // A one-character chunk is XORed once more with a fixed constant before the positional
            // pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            while (length > index) {
                val ch = chars[index]
                // Each character is XORed with the key combined with a mask chosen by its position
                // modulo seven.
                val mask = when (index % 7) {
                    0 -> 91
                    1 -> 94
                    2 -> 93
                    3 -> 7
                    4 -> 66
                    5 -> 54
                    else -> 25
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
