/*
 * Holds a name, a ProductInfo2 version and an Instant timestamp as a value type whose equality,
 * hash and text form all use those three fields. The text form joins the fields with labels from a
 * private string table. The companion builds that table once, when the class is initialized, by
 * XOR-decoding chunks read from two source strings in turn.
 */
package com.jetbrains.toolbox

import java.time.Instant

class BuildStamp(
    val name: String,
    val version: ProductInfo2,
    val timestamp: Instant,
) {
    override fun toString(): String {
        // Uses table slots 2, 3 and 5 as the labels before name, version and timestamp.
        return "${strings[2]}$name${strings[3]}$version${strings[5]}$timestamp"
    }

    override fun hashCode(): Int {
        // For field hashes a, b and c the result is (a*31 + b)*31 + c, with Int overflow wrapping
        // silently.
        return (name.hashCode() * 31 + version.hashCode()) * 31 + timestamp.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Two stamps are equal only when name, version and timestamp all match, and the checks
        // stop at the first mismatch.
        return if (this === other) true
        else if (other is BuildStamp) {
            (
                    if (name != other.name) false
                    else if (version != other.version) false
                    else timestamp == other.timestamp
                    )
        } else false
    }

    companion object {
        private val strings: Array<String>

        init {
            // There are six slots, and each decoded chunk fills the next one; the cast below
            // assumes that every slot gets filled.
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 4
            // Starts at -1 because the loop increments before reading, so the first chunk begins
            // at index 0 and each later chunk begins just past its length char.
            var offset = -1
            var key = 16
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
                // When the first blob runs out, the loop switches once to the second blob, with a
                // first-chunk length of 9 and key 2, and stops when that blob runs out too.
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 9
                offset = -1
                key = 2
                secondBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        /**
         * Only one-char chunks get an extra XOR with 0x36 before the general decoding.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The position value cycles every 7 chars, and each char is XORed with key xor
                // this value; for example, char 0 under key 16 uses 16 xor 120 = 104.
                val k = when (i % 7) {
                    0 -> 120
                    1 -> 104
                    2 -> 53
                    3 -> 56
                    4 -> 62
                    5 -> 111
                    else -> 54
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
