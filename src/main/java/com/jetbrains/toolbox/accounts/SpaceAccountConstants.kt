/*
 * Supplies account constants from a private array of nine strings that is filled once, and the
 * public getters index into it. The redirect URL joins four entries in the order 7, 5, 8, 4. Each
 * blob is read as a run of segments stored at consecutive indices, so the second blob's entries
 * follow the first blob's.
 */
package com.jetbrains.toolbox.accounts

object SpaceAccountConstants {
    val SPACE_OAUTH_CLIENT_ID: String get() = strings[0]

    val SPACE_PROFILE_INFO_URL: String get() = strings[1]

    /**
     * Each read builds a new one-element list.
     */
    val SPACE_OAUTH_SCOPES: List<String> get() = listOf(strings[2])

    val SPACE_OAUTH_SECRET: String get() = strings[3]

    val SPACE_AVATAR_URL: String get() = strings[6]

    val SPACE_OAUTH_REDIRECT_URL: String get() = run {
        sequenceOf(strings[7], strings[5], strings[8], strings[4]).joinToString("")
    }

    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(9)
        var count = 0

        // Each blob holds length-prefixed segments; the first segment's length is given here.
        fun decodeBlob(blob: String, seed: Int, firstLength: Int) {
            var length = firstLength
            var pos = -1
            while (true) {
                // This step skips the length-prefix char. On the first pass it moves pos from -1
                // to 0, because the first segment has no prefix.
                pos++
                result[count++] = decode(seed, toKeyChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    break
                }
                // The char at pos holds the next segment's length as its char code.
                length = blob[pos].code
            }
        }

        decodeBlob("", 112, 11)
        decodeBlob("", 24, 12)
        @Suppress("UNCHECKED_CAST")
        (result as Array<String>)
    }

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x44).toChar()
        }
        return chars
    }

    // XORs every char with the seed and a key that repeats every 7 chars
    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 56
                1 -> 25
                2 -> 59
                3 -> 31
                4 -> 2
                5 -> 19
                else -> 68
            }
            // The mask is seed xor key. For example, with seed 24 at i = 0 the mask is 24 xor 56 =
            // 32.
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

}
