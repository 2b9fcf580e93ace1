/*
 * Describes one feed snapshot: a generation time string, the ids of included feeds, a list of
 * EntryPath items and a list of Patch values. The companion decodes a label table once, and
 * toString places four of those labels between the fields. equals and hashCode cover all four
 * fields. The lists compare element by element in order, so two manifests are equal only when
 * their items and patches match position by position.
 */
package com.jetbrains.toolbox

class FeedManifest

(val feedGenerationTime: String, val includedFeeds: List<String>, val feedItems: List<EntryPath>, val patches: List<Patch>) {

    companion object {

        // Decodes the class's obfuscated string table
        private val strings: Array<String?> = run {
            // Eight slots are reserved, and toString reads slots 3, 4, 5 and 6.
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 18
            var offset = -1
            // The first chunk has the preset length; every later chunk's length is the code of the
            // character that precedes it in data.
            outer@ while (true) {
                var salt = 121
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeChars(salt, prepareChars(chunk))
                    // Chunks from the second block take this branch, and the loop ends once that
                    // block's offset passes its length.
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        // When the first block is used up, the second block starts here with its
                        // own first chunk length.
                        data = ""
                        length = "".length
                        chunkLength = 12
                        offset = -1
                    }
                    // Chunks of the second block are xored with this salt instead of the first
                    // block's.
                    salt = 52
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            decoded
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A chunk of exactly one character is xored with this extra constant first.
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decodeChars(salt: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key depends only on the position modulo 7, so positions 0 and 7 share a key.
                val key = when (index % 7) {
                    0 -> 5
                    1 -> 32
                    2 -> 101
                    3 -> 107
                    4 -> 89
                    5 -> 85
                    else -> 82
                }
                chars[index] = (chars[index].code xor (salt xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The label order is generation time, included feeds, items, then patches; each list
        // prints through its own toString.
        return sb.append(strings[5]).append(this.feedGenerationTime).append(strings[3]).append(this.includedFeeds).append(strings[6]).append(this.feedItems).append(strings[4]).append(this.patches).append("").toString()
    }

    override fun hashCode(): Int {
        // Each of the four field hashes is folded in with a multiplier of 31, in the order the
        // constructor declares them.
        return (((this.feedGenerationTime.hashCode() * 31) + this.includedFeeds.hashCode()) * 31 + this.feedItems.hashCode()) * 31 + this.patches.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is FeedManifest) {
                val e = other
                // All four fields must match; the first unequal one short-circuits the rest.
                if ((this.feedGenerationTime == e.feedGenerationTime) && (this.includedFeeds == e.includedFeeds) && (this.feedItems == e.feedItems) && (this.patches == e.patches)) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }
}
