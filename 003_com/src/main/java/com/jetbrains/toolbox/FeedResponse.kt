/*
 * Models a feed payload: a generation time string, the names of included feeds, the encoded
 * content items and the patches. Equality and hashing combine all four fields in declaration
 * order. toString joins them with labels from a string table that the companion decodes once when
 * the class initializes.
 */
package com.jetbrains.toolbox

internal data class FeedResponse(
        val feedGenerationTime: String,
        val includedFeeds: List<String>,
        val feedItems: List<EncodedContent>,
        val patches: List<Patch>
) {
    override fun toString(): String {
        val sb = StringBuilder()
        // Lists render through their own toString, so items and patches print via their elements'
        // toString.
        sb.append(strings[4]).append(feedGenerationTime).append(strings[2]).append(includedFeeds).append(strings[6]).append(feedItems).append(strings[7]).append(patches).append("")
        return sb.toString()
    }

    /**
     * Field order matters: the generation time's hash is multiplied by 31 three times, while the
     * patches' hash is added without being multiplied.
     */
    override fun hashCode() = ((feedGenerationTime.hashCode() * 31 + includedFeeds.hashCode()) * 31 + feedItems.hashCode()) * 31 + patches.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            // List equality is element-wise and order-sensitive, so the same items in a different
            // order make two responses unequal.
            if (other !is FeedResponse
                    ||
                    !feedGenerationTime.equals(other.feedGenerationTime)
                    ||
                    !includedFeeds.equals(other.includedFeeds)
                    ||
                    !feedItems.equals(other.feedItems)
                    ||
                    !patches.equals(other.patches)) {
                return false
            }
        }
        return true
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from the two encoded blocks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Eight slots: the first block starts with an 18-character entry under key 27, the
            // second with a 12-character entry under key 69.
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u0012'.toInt()
            var index = -1
            var key = 27
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].toInt()
                    continue
                }
                if (secondBlock) {
                    return result as Array<String>
                }
                data = ""
                length = "".length
                chunk = '\u000c'.toInt()
                index = -1
                key = 69
                secondBlock = true
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 68
                    1 -> 86
                    2 -> 122
                    3 -> 70
                    4 -> 19
                    5 -> 85
                    else -> 72
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            // Interning makes each decoded entry share the JVM's canonical instance for equal
            // text.
            return String(chars).intern()
        }
    }
}
