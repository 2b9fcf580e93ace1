/*
 * Exposes a provider id plus a client id and base URL. The client id and base URL come from a
 * two-entry companion array that is filled once using a segment scheme: an 11-char first segment,
 * then segments each preceded by a char whose code is their length. providerId copies id when an
 * instance is built.
 */
package com.jetbrains.toolbox.accounts

class SpaceInstanceConfig {
    private val id: String = ""

    val providerId: String = id

    val oAuthClientId: String
        get() {
            // loads SpaceAccountConstants before the client id is read
            SpaceAccountConstants
            return strings[0]
        }

    val baseUrl: String get() = strings[1]

    private companion object {
        val strings: Array<String> = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            // The blob holds length-prefixed segments; the first segment's length is given here.
            val blob = ""
            var length = 11
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(90, toKeyChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    break
                }
                // The loop's pos++ then steps past this prefix char to the segment itself.
                length = blob[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only an input shorter than two chars has its first char XORed with 0x34 before
            // decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key that repeats every 7 chars
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 47
                    1 -> 111
                    2 -> 114
                    3 -> 84
                    4 -> 117
                    5 -> 82
                    else -> 52
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
