/*
 * Pairs a FeedResponse with the name and url it came under, as an immutable value with field-wise
 * equality and hashing. toString labels each field with entries from a string table that the
 * companion decodes once from two encoded blocks, using a per-block key and a seven-position mask.
 */
package com.jetbrains.toolbox

internal data class FeedEnvelope(
        val name: String,
        val url: String,
        val feed: FeedResponse
) {
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[0]).append(name).append(strings[3]).append(url).append(strings[2]).append(feed).append("")
        return sb.toString()
    }

    /**
     * Folds the three hashes with 31: for hashes n, u and f the result is (n*31 + u)*31 + f, in
     * Int arithmetic that wraps on overflow.
     */
    override fun hashCode() = (name.hashCode() * 31 + url.hashCode()) * 31 + feed.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            // The feed comparison goes through FeedResponse.equals, so envelopes match only when
            // their whole feed contents match.
            if (other !is FeedEnvelope
                    ||
                    !name.equals(other.name)
                    ||
                    !url.equals(other.url)
                    ||
                    !feed.equals(other.feed)) {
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
            val result = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u000f'.toInt()
            var index = -1
            var key = 48
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                // Steps past the slice just decoded to where the next entry's length character
                // sits, if any remains.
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
                chunk = '\u0003'.toInt()
                index = -1
                key = 74
                secondBlock = true
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x1c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 117
                    2 -> 118
                    3 -> 41
                    4 -> 61
                    5 -> 45
                    else -> 28
                }
                // Each character is xored with the block key combined with the mask for its
                // position modulo seven.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
