/*
 * Holds the OAuth endpoints for an account login: an authorization URL, a token URL and two
 * redirect URIs that default to JBAConstants values. The secondary constructor builds both
 * endpoints from one base URL plus two entries of a private string table. The companion builds
 * that table once, at class load, by splitting encoded text into length-prefixed segments and
 * XOR-ing each character with a key mixed with a position-dependent mask.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

data class JBAAuthUrls(
    val authUrl: String,
    val tokenUrl: String,
    val manualRedirectUri: String = JBAConstants.JBA_OAUTH_MANUAL_REDIRECT_URI,
    val redirectUri: String = JBAConstants.JBA_OAUTH_REDIRECT_URI
) {
    constructor(
        baseUrl: String, manualRedirectUri: String = JBAConstants.JBA_OAUTH_MANUAL_REDIRECT_URI,
        redirectUri: String = JBAConstants.JBA_OAUTH_REDIRECT_URI
    ) : this(
        authUrl = baseUrl + strings[20],
        tokenUrl = baseUrl + strings[24],
        manualRedirectUri = manualRedirectUri,
        redirectUri = redirectUri
    )

    private companion object {
        // Encoded string table, decoded once when the class is loaded
        val strings: Array<String> = decodeStringTable()

        private fun decodeStringTable(): Array<String> {
            // Both passes append to this one list in order, so the second pass's indices continue
            // after the first pass's entries.
            val table = ArrayList<String>(25)
            decodeSegments("", 7, 38, table)
            decodeSegments("", 8, 51, table)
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
                // The prefix char's code is the next segment's length, so a code of 5 takes the
                // five chars after the prefix as the next entry.
                length = encoded[next].code
                start = next + 1
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // Only one-char segments get this extra XOR with 0x30, applied before the main
                // decode.
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every 7 chars; with key 38, index 8 uses mask 32, so that char is
                // XOR-ed with 38 xor 32 = 6.
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 32
                    2 -> 2
                    3 -> 20
                    4 -> 56
                    5 -> 27
                    else -> 48
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
