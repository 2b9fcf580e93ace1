/*
 * Holds a feed's id, display name and FeedManifest as read-only properties compared by value.
 * toString interleaves three entries of the companion's decoded string table with those fields, so
 * the table must be filled when the companion initialises, before any toString call. hashCode and
 * equals use the same three fields, which keeps them consistent for use as hash keys.
 */
package com.jetbrains.toolbox

class FeedChannel

(val feedId: String, val feedName: String, val feed: FeedManifest) {

    companion object {

        // Decodes the class's obfuscated string table
        private val strings: Array<String?> = run {
            // Slots fill in order through count; toString reads slots 2, 4 and 5 of the six.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 13
            var offset = -1
            // Each pass takes one chunk whose length came from the character just before it;
            // offset then jumps past the chunk to read the next length.
            outer@ while (true) {
                var salt = 67
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeChars(salt, prepareChars(chunk))
                    // Stage -1 marks chunks of the first block and stage 0 those of the second;
                    // only running out of the second block leaves the outer loop.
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
                        data = ""
                        length = "".length
                        chunkLength = 16
                        offset = -1
                    }
                    // The second block is decoded with its own salt.
                    salt = 11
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
                // Only a one-character chunk gets this extra xor before the per-index keys are
                // applied.
                chars[0] = (chars[0].code xor 0x3f).toChar()
            }
            return chars
        }

        private fun decodeChars(salt: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key cycles with the index modulo 7; for example, index 9 gives 9 % 7 = 2 and
                // takes the third key, and each character is xored with salt xor key.
                val key = when (index % 7) {
                    0 -> 38
                    1 -> 43
                    2 -> 89
                    3 -> 112
                    4 -> 9
                    5 -> 68
                    else -> 63
                }
                chars[index] = (chars[index].code xor (salt xor key)).toChar()
            }
            // Interning lets equal decoded strings share one pooled instance.
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The output alternates label, id, label, name, label, then the manifest's own toString;
        // the final empty append adds nothing.
        return sb.append(strings[5]).append(this.feedId).append(strings[4]).append(this.feedName).append(strings[2]).append(this.feed).append("").toString()
    }

    override fun hashCode(): Int {
        // For field hashes a, b and c the result is (a*31 + b)*31 + c, with Int overflow wrapping
        // silently.
        return ((this.feedId.hashCode() * 31) + this.feedName.hashCode()) * 31 + this.feed.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The same instance is equal at once; otherwise only a FeedChannel with equal id, name and
        // manifest matches, so null and other types give false.
        if (this !== other) {
            if (other is FeedChannel) {
                val f = other
                if ((this.feedId == f.feedId) && (this.feedName == f.feedName) && (this.feed == f.feed)) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }
}
