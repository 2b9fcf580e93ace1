/*
 * Models the outcome of a download as four cases: Downloaded, which carries response metadata and
 * the downloaded size; Failed, which carries an error and optional header values; and the
 * singletons Cancelled and NotModified. Each case's toString builds its text from labels that a
 * private XOR routine decodes once, when the class or object is initialised. Downloaded and Failed
 * alternate those labels with their field values and end with ')', so the text depends on the
 * label table being filled in a fixed order.
 */
package com.jetbrains.toolbox

/**
 * Because the class is sealed, a `when` over a DownloadResult can cover all four cases without an
 * else branch.
 */
sealed class DownloadResult {

    data class Downloaded(
        val supportRanges: Boolean?,
        val lastModified: String?,
        val eTag: String?,
        val contentRange: String?,
        val contentType: String?,
        val downloadedSize: Long
    ) : DownloadResult() {
        override fun toString(): String = buildString {
            // Labels are read in the order 3, 1, 5, 4, 2, 0 rather than table order, because each
            // table index follows the order in which segments were decoded. Null fields are
            // appended as the text "null" by StringBuilder.
            append(Downloaded.labels[3])
                .append(supportRanges)
                .append(Downloaded.labels[1])
                .append(lastModified)
                .append(Downloaded.labels[5])
                .append(eTag)
                .append(Downloaded.labels[4])
                .append(contentRange)
                .append(Downloaded.labels[2])
                .append(contentType)
                .append(Downloaded.labels[0])
                .append(downloadedSize)
                .append(')')
        }

        companion object {
            // Two encoded blobs of length-prefixed segments, each decoded with its own seed.
            private val labels: Array<String?> = arrayOfNulls<String>(6).also { table ->
                var count = 0
                var blob = ""
                var blobLength = blob.length
                // Only the first segment's length comes from this constant; every later length is
                // the blob character that follows the previous segment.
                var segmentLength = 17.toChar()
                // Starting at -1 lets the increment below land on index 0. With a length of 17,
                // the segment covers indices 0 to 16 and position ends at 17, the next length
                // character, which the following increment skips.
                var position = -1
                var seed = 83
                var lastBlob = false
                while (true) {
                    position++
                    val segment = blob.substring(position, position + segmentLength.code)
                    table[count++] = decode(seed, unmask(segment))
                    position += segmentLength.code
                    // If characters remain, the one at position is the next segment's length
                    // prefix.
                    if (position < blobLength) {
                        segmentLength = blob[position]
                        continue
                    }
                    // Stops once the second blob is used up. Otherwise the loop resets its state
                    // for the second blob, which has its own first length (15) and seed (118).
                    if (lastBlob) {
                        break
                    }
                    blob = ""
                    blobLength = blob.length
                    segmentLength = 15.toChar()
                    position = -1
                    seed = 118
                    lastBlob = true
                }
            }

            // Single-character strings get an extra mask on their only character.
            private fun unmask(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x5c).toChar()
                }
                return chars
            }

            // XORs each character with the seed and a key cycling over seven values.
            private fun decode(seed: Int, chars: CharArray): String {
                // The key repeats every seven characters. For example, at index 8 the key is 26 (8
                // % 7 = 1), so with seed 83 the character is XORed with 83 xor 26 = 73.
                for (index in chars.indices) {
                    val key = when (index % 7) {
                        0 -> 23
                        1 -> 26
                        2 -> 30
                        3 -> 76
                        4 -> 18
                        5 -> 61
                        else -> 92
                    }
                    chars[index] = (chars[index].code xor (seed xor key)).toChar()
                }
                // intern returns the pooled instance, so equal decoded labels share one String
                // object.
                return String(chars).intern()
            }
        }
    }

    /**
     * Only error is required; hasHeaders defaults to false, and lastModified and eTag default to
     * null.
     */
    data class Failed(
        val error: String,
        val hasHeaders: Boolean = false,
        val lastModified: String? = null,
        val eTag: String? = null
    ) : DownloadResult() {
        override fun toString(): String = buildString {
            // Uses labels 5, 0, 4 and 3 in that order; table slots 1 and 2 are decoded but not
            // read here.
            append(Failed.labels[5])
                .append(error)
                .append(Failed.labels[0])
                .append(hasHeaders)
                .append(Failed.labels[4])
                .append(lastModified)
                .append(Failed.labels[3])
                .append(eTag)
                .append(')')
        }

        companion object {
            // Two encoded blobs of length-prefixed segments, each decoded with its own seed.
            private val labels: Array<String?> = arrayOfNulls<String>(6).also { table ->
                var count = 0
                var blob = ""
                var blobLength = blob.length
                // Same segment walk as Downloaded, with a first length of 13 and seed 96 for the
                // first blob, then 15 and seed 47 for the second.
                var segmentLength = 13.toChar()
                var position = -1
                var seed = 96
                var lastBlob = false
                while (true) {
                    position++
                    val segment = blob.substring(position, position + segmentLength.code)
                    table[count++] = decode(seed, unmask(segment))
                    position += segmentLength.code
                    if (position < blobLength) {
                        segmentLength = blob[position]
                        continue
                    }
                    if (lastBlob) {
                        break
                    }
                    blob = ""
                    blobLength = blob.length
                    segmentLength = 15.toChar()
                    position = -1
                    seed = 47
                    lastBlob = true
                }
            }

            // Single-character strings get an extra mask on their only character.
            private fun unmask(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x2e).toChar()
                }
                return chars
            }

            // XORs each character with the seed and a key cycling over seven values.
            private fun decode(seed: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    // At index 3 the key is 16, so with seed 96 each such character is XORed with
                    // 96 xor 16 = 112.
                    val key = when (index % 7) {
                        0 -> 46
                        1 -> 1
                        2 -> 44
                        3 -> 16
                        4 -> 76
                        5 -> 113
                        else -> 46
                    }
                    chars[index] = (chars[index].code xor (seed xor key)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /**
     * As a singleton, Cancelled decodes its description once, when the object is initialised, and
     * toString returns that same string on every call.
     */
    object Cancelled : DownloadResult() {
        private val description: String = decode(113, unmask(""))

        override fun toString(): String = description.toString()

        // Single-character strings get an extra mask on their only character.
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling over seven values.
        private fun decode(seed: Int, chars: CharArray): String {
            // At index 0 the key is 28, so with seed 113 the first character is XORed with 113 xor
            // 28 = 109.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 28
                    1 -> 106
                    2 -> 90
                    3 -> 4
                    4 -> 124
                    5 -> 36
                    else -> 5
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    object NotModified : DownloadResult() {
        /**
         * Uses seed 24 and is decoded once, when the object is initialised, just as in Cancelled.
         */
        private val description: String = decode(24, unmask(""))

        override fun toString(): String = description.toString()

        // Single-character strings get an extra mask on their only character.
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        // XORs each character with the seed and a key cycling over seven values.
        private fun decode(seed: Int, chars: CharArray): String {
            // At index 2 the key is 52, so with seed 24 the character is XORed with 24 xor 52 =
            // 44.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 73
                    1 -> 51
                    2 -> 52
                    3 -> 1
                    4 -> 111
                    5 -> 97
                    else -> 98
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
