/*
 * Obtains OAuth2 tokens by handing parameter maps to the inherited getToken, one map for
 * refreshing with a refresh token and one for exchanging an authorization code. The code exchange
 * also sends the base class's myCodeVerifier and myState. Parameter names and fixed values come
 * from a companion string table that is built once by XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.OAuth2Token

/**
 * The arguments reach OAuth2Client in a different order: client id, redirect URL, auth URL,
 * scopes, then token URL.
 */
class JbaOAuth2Client(
    authUrl: String,
    tokenUrl: String,
    clientId: String,
    redirectUrl: String,
    scopes: List<String>,
) : OAuth2Client(
    clientId,
    redirectUrl,
    authUrl,
    scopes,
    tokenUrl
) {
    override suspend fun getRefreshToken(
        session: DownloadSession,
        refreshToken: String
    ): OAuth2Token {
        // The caller's refresh token is the only per-call value; the other entries come from the
        // table or the inherited fields.
        return getToken(session,
            mapOf(
                strings[8] to strings[13],
                strings[15] to this.redirectUrl,
                strings[14] to this.clientId,
                strings[11] to refreshToken,
            )
        )
    }

    override suspend fun getRequestToken(
        session: DownloadSession,
        code: String
    ): OAuth2Token {
        // The order of entries in the map does not change which keys are sent.
        return getToken(
            session,
            mapOf(
                strings[7] to strings[5],
                strings[12] to redirectUrl,
                strings[10] to clientId,
                strings[0] to myCodeVerifier,
                strings[16] to code,
                strings[1] to myState
            ),
        )
    }

    companion object {
        // Decoded string table, read from two encoded segments of length-prefixed chunks
        private val strings: Array<String> = run {
            // Holds 17 entries, and count is the next free slot.
            val table = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var chunkLength = '\r'.code
            var position = -1
            var secondSegment = false
            while (true) {
                // Steps past the length character before the chunk is read.
                position++
                table[count++] = decode(96, toMaskedChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    // The character that follows a chunk gives the next chunk's length.
                    chunkLength = data[position].code
                    continue
                }
                // Decoding ends only after the second segment has been used up.
                if (secondSegment) {
                    break
                }
                data = ""
                chunkLength = '\u000C'.code
                position = -1
                secondSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A chunk of one character gets an extra XOR with 0x13 before it is decoded.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 22
                    1 -> 72
                    2 -> 78
                    3 -> 60
                    4 -> 45
                    5 -> 44
                    else -> 19
                }
                // The salt repeats every 7 characters; for index 8, 8 % 7 = 1 gives salt 72, and
                // 96 xor 72 = 40 is XORed into the character.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
