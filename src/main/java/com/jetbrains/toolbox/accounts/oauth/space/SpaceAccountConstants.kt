/*
 * Exposes OAuth settings and endpoint strings as read-only properties of a singleton. Each getter
 * reads one entry of an eight-slot table that is decoded once when the object initializes. Only
 * the scope list is rebuilt on each access.
 */
package com.jetbrains.toolbox.accounts.oauth.space

object SpaceAccountConstants {

    val SPACE_OAUTH_REDIRECT_URI: String
        get() = decodedStrings[5]

    val SPACE_OAUTH_CLIENT_ID: String
        get() = decodedStrings[0]

    val SPACE_PROFILE_INFO_URL: String
        get() = decodedStrings[4]

    val SPACE_AVATAR_URL: String
        get() = decodedStrings[1]

    /**
     * Builds a new list on every access, with entry 3 first and entry 2 second.
     */
    val SPACE_OAUTH_SCOPES: List<String>
        get() = sequenceOf(decodedStrings[3], decodedStrings[2]).toList()

    val SPACE_ORGANIZATION_INFO_URL: String
        get() = decodedStrings[6]

    val SPACE_OAUTH_SECRET: String
        get() = decodedStrings[7]

    /**
     * Declared after the getters, which is fine: they are computed properties and read it only
     * after the object has finished initializing.
     */
    private val decodedStrings: Array<String> = decodeAll()

    // Two encoded blocks, each a run of length-prefixed segments sharing one key
    private fun decodeAll(): Array<String> {
        val result = Array(8) { "" }
        var count = 0
        val blocks = arrayOf("", "")
        // Block 0 starts with an 11-char segment and block 1 with a 42-char one; later lengths
        // come from header chars in the data.
        val firstLengths = intArrayOf(11, 42)
        val keys = intArrayOf(8, 9)
        for (block in blocks.indices) {
            val data = blocks[block]
            var segmentLength = firstLengths[block]
            var index = 0
            while (true) {
                result[count++] = decodeString(keys[block], toChars(data.substring(index, index + segmentLength)))
                index += segmentLength
                // Stops once the index reaches or passes the block's end, so no header is read
                // past the last segment.
                if (index >= data.length) break
                segmentLength = data[index].code
                index++
            }
        }
        return result
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only one-char segments get this extra XOR with 0x52.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 60
                1 -> 124
                2 -> 56
                3 -> 34
                4 -> 119
                5 -> 3
                else -> 82
            }
            // The mask depends on position, so the same character can decode differently at
            // different offsets.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
