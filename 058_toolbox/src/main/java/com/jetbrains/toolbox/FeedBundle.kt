/*
 * Pairs a feed snapshot with the name and url it belongs to, and compares bundles by value over
 * all three fields. toString builds its text from labels held in the companion's strings table,
 * which the companion's init fills when the companion is first initialized. hashCode and equals
 * use name, url and snapshot in the same order, so two equal bundles always hash alike. The
 * snapshot's own equals and hashCode decide that part of the comparison.
 */
package com.jetbrains.toolbox

/**
 * A [FeedSnapshot] together with its name and url.
 */
data class FeedBundle(
    val name: String,
    val url: String,
    val snapshot: FeedSnapshot
) {
    override fun toString(): String {
        // Labels are picked from the decoded table by index, so reordering or resizing the table
        // changes this output.
        return strings[3] + name + strings[2] + url + strings[0] + snapshot + ""
    }

    override fun hashCode(): Int {
        // Folds with multiplier 31: for field hashes n, u and s the result is (n*31 + u)*31 + s,
        // wrapping silently on Int overflow.
        return ( (
                name.hashCode() * 31
                        + url.hashCode()) * 31
                        + snapshot.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        // A reference to the same object returns true before any field is compared.
        if (this !== other) {
            if (other is FeedBundle) {
                val f = other
                if (name == f.name && url == f.url
                    && snapshot == f.snapshot) {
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
            val strings = arrayOfNulls<String>(6)
            var count = 0
            val blobs = arrayOf("", "")
            val firstLengths = intArrayOf(8, 3)
            val keys = intArrayOf(39, 68)
            for (part in 0..1) {
                val blob = blobs[part]
                val blobLength = blob.length
                var offset = 0
                var chunkLength = firstLengths[part]
                while (true) {
                    // Each chunk goes through prepareChars and then decodeChars with its blob's
                    // key; count grows once per chunk, so the chunks of both blobs together must
                    // fit the six slots.
                    strings[count++] = decodeChars(keys[part], prepareChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blobLength) break
                    // The char at offset is read as the next chunk's length and then skipped.
                    chunkLength = blob[offset].toInt()
                    offset++
                }
            }
            this.strings = strings
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a single-char chunk gets this extra XOR before the positional mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x25).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, so index 7 uses the same mask as index 0;
                // each char is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 106
                    1 -> 1
                    2 -> 9
                    3 -> 41
                    4 -> 107
                    5 -> 26
                    else -> 37
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }

    }
}
