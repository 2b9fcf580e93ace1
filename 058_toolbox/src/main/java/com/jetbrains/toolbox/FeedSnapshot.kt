/*
 * Holds one feed snapshot: its generation time, the names of the feeds it includes, its product
 * entries and its patches, all compared by value. feedItems is a MutableList, so anyone holding
 * the snapshot can change its items, and that changes later hashCode and equals results; a
 * snapshot used as a hash key must not have its items changed. toString takes its labels from a
 * companion table decoded once at companion initialization, using the same length-prefixed chunk
 * scheme as FeedBundle but with its own lengths, keys and masks.
 */
package com.jetbrains.toolbox

/**
 * A feed snapshot: its generation time, the feeds it includes, its items and its patches.
 */
class FeedSnapshot(
    val feedGenerationTime: String,
    val includedFeeds: List<String>,
    val feedItems: MutableList<ProductEntry>,
    val patches: List<ProductConfig>
) {
    override fun toString(): String {
        // The table indices chosen here set the label before each field, so the table's layout
        // must stay fixed.
        return strings[4] + feedGenerationTime + strings[2] + includedFeeds + strings[0] + feedItems + strings[3] + patches + ""
    }

    override fun hashCode(): Int {
        // Four-field fold, ((g*31 + i)*31 + f)*31 + p; list hashes depend on element order.
        return ( (
                (feedGenerationTime.hashCode() * 31
                        + includedFeeds.hashCode()) * 31
                        + feedItems.hashCode()) * 31
                        + patches.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is FeedSnapshot) {
                val f = other
                // All four fields must match, and list equality compares elements pairwise in
                // order.
                if (feedGenerationTime == f.feedGenerationTime && includedFeeds == f.includedFeeds
                    && feedItems == f.feedItems && patches == f.patches) {
                    return true
                }
            }
            return false
        }
        return true
    }

    companion object {

        private val strings: Array<String?>

        // Decodes the two packed blobs; each chunk after the first is preceded by its length.
        init {
            // Eight slots; the chunks of both blobs together must not exceed them.
            val strings = arrayOfNulls<String>(8)
            var count = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf(12, 7)
            val keys = intArrayOf(29, 9)
            for (part in 0..1) {
                val blob = blobs[part]
                val blobLength = blob.length
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    strings[count++] = decodeChars(keys[part], prepareChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blobLength) break
                    // Each later chunk is preceded by one char giving its length.
                    chunkLength = blob[offset].toInt()
                    offset++
                }
            }
            this.strings = strings
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A single-char chunk is XORed with 2 before the positional mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 2).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 19
                    2 -> 123
                    3 -> 100
                    4 -> 11
                    5 -> 38
                    else -> 2
                }
                // Each char is XORed with key xor the mask for its position modulo 7.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }
}
