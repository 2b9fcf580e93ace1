/*
 * Session pairs a Profile with a TokenResponse and derives read-only views from them: account
 * fields forwarded from the profile, a prefix check and a header string built from entries of a
 * string table, and an expiry test. The companion builds that table once by unmasking chunks of
 * two packed segments, and the prefix and header properties read it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import java.time.Instant
import kotlin.math.min

@Serializable
data class Session(val profile: Profile, val token: TokenResponse) {

    val accountId: String
        get() = profile.accountId
    val fullName: String?
        get() = profile.fullName
    val hasAccountPrefix: Boolean
        get() = accountId.startsWith(strings[7])
    val authorizationHeader: String
        get() = strings[9] + token.idToken
    val isExpiringSoon: Boolean
        get() {
            // A missing expiresAt counts as zero, so such a session always reads as expiring soon.
            val expiresAt = token.expiresAt ?: 0L
            val now = Instant.now().epochSecond
            // The threshold is a fifth of the lifetime, capped at 120 seconds: expiresIn 3600
            // gives min(120, 720) = 120, and expiresIn 300 gives 60.
            val threshold = min(120L, (token.expiresIn ?: 0L) / 5)
            return expiresAt - now <= threshold
        }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two packed, masked segments.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(12)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 4
            var pos = -1
            var key = 66
            var lastPart = false
            // Each pass decodes one chunk, and the character after it sets the next chunk's
            // length. When the first segment runs out, the loop restarts on the second segment
            // with key 118 and a first chunk of 5.
            while (true) {
                pos++
                decoded[count++] = unmask(key, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = packed[pos].code
                    continue
                }
                if (lastPart) break
                packed = ""
                length = packed.length
                chunk = 5
                pos = -1
                key = 118
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra xor before unmasking.
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 31
                    1 -> 3
                    2 -> 72
                    3 -> 40
                    4 -> 82
                    5 -> 126
                    else -> 91
                }
                // The mask cycles through seven values by index and is combined with the segment
                // key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
