/*
 * Describes one choice offered by a prompt, identified by id, shown by title and marked as
 * cancelable or not. Equality and hashing cover all three fields, with the Boolean folded in as 1
 * or 0. toString builds its text from a companion table of decoded labels, filled once when the
 * companion initializes. The table holds five slots, and the chunks of both blobs together must
 * fit in them.
 */
package com.jetbrains.toolbox

/**
 * An option of a prompt, with its [id], its [title] and whether it is cancelable.
 */
data class PromptOption(
    val id: String,
    val title: String,
    val isCancelable: Boolean
) {
    override fun toString(): String {
        return strings[2] + id + strings[3] + title + strings[0] + isCancelable + ""
    }

    override fun hashCode(): Int {
        // For example, an id hash of 10, a title hash of 2 and cancelable true give (10*31 + 2)*31
        // + 1 = 9673.
        return ( (
                id.hashCode() * 31
                        + title.hashCode()) * 31
                        + if (isCancelable) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is PromptOption) {
                val h = other
                // Unlike the identity check above, this compares field by field, so two separately
                // built options with equal fields are equal.
                if ((id == h.id && title == h.title
                            && isCancelable == h.isCancelable)
                ) {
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
            val strings = arrayOfNulls<String>(5)
            var count = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf(13, 8)
            val keys = intArrayOf(94, 5)
            for (part in 0..1) {
                val blob = blobs[part]
                val blobLength = blob.length
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    // Each chunk is decoded with the key for the blob it came from and stored at
                    // the next slot.
                    strings[count++] = decodeChars(keys[part], prepareChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blobLength) break
                    chunkLength = blob[offset].toInt()
                    offset++
                }
            }
            this.strings = strings
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get this extra XOR before the positional mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7e).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 84
                    2 -> 19
                    3 -> 97
                    4 -> 69
                    5 -> 116
                    else -> 126
                }
                // The mask depends on the char's position modulo 7, combined with the blob's key.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }
}
