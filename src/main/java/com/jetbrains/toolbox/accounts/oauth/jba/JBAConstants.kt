/*
 * Supplies account-service settings, namely URLs, a client ID, redirect URIs and scopes, as
 * getters over a private table decoded once when the object initializes. The redirect URI and
 * scope list are assembled from several entries and rebuilt on every read. Decoding follows the
 * same length-prefixed, position-masked XOR scheme as JBAAuthUrls, with its own keys, masks and
 * single-char XOR.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

object JBAConstants {
    // Encoded string table, decoded once when the object is created
    private val strings: Array<String> = decodeStringTable()

    val JBA_BASE_URL: String get() = strings[4]
    val JBA_CONFIG_URL: String get() = strings[9]
    val JBA_OAUTH_FALLBACK_URL: String get() = strings[6]
    val JBA_OAUTH_CLIENT_ID: String get() = strings[5]
    val JBA_OAUTH_REDIRECT_URI: String
        get() = sequenceOf(strings[2], strings[13], strings[10], strings[1]).joinToString("")
    val JBA_OAUTH_MANUAL_REDIRECT_URI: String get() = strings[12]
    val JBA_ASSETS_URL_PATH: String get() = strings[7]
    val JBA_OAUTH_SCOPES: List<String>
        get() = sequenceOf(strings[0], strings[3], strings[11], strings[8]).toList()

    private fun decodeStringTable(): Array<String> {
        // The getters read indices up to 13, so the two passes together must yield at least 14
        // entries.
        val table = ArrayList<String>(14)
        decodeSegments("", 14, 69, table)
        decodeSegments("", 49, 91, table)
        return table.toTypedArray()
    }

    // Each segment is prefixed by a char holding its length, except the first one
    private fun decodeSegments(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var start = 0
        while (true) {
            out.add(decode(key, toChars(encoded.substring(start, start + length))))
            val next = start + length
            if (next >= encoded.length) return
            // The prefix char's code gives the following segment's length.
            length = encoded[next].code
            start = next + 1
        }
    }

    private fun toChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        if (chars.size < 2) {
            // Only one-char segments get this extra XOR with 0x3d.
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // With key 69, index 3 uses mask 61, so that char is XOR-ed with 69 xor 61 = 120.
            val mask = when (i % 7) {
                0 -> 31
                1 -> 71
                2 -> 24
                3 -> 61
                4 -> 91
                5 -> 44
                else -> 61
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
