/*
 * Pairs credentials with a token response and derives session values from both: the token
 * properties read credentials fields, the header prefixes the token type with a string-table
 * entry, and the expiry check compares the stored expiry time against the current clock. The
 * companion builds that table once, cutting chunks from encoded data and undoing a per-character
 * XOR on each.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import java.time.Instant

@Gq
data class AuthSession(val credentials: UserInfo, private val session: TokenResponse) {
  val accessToken: String
    get() = credentials.name
  val refreshToken: String?
    get() = credentials.fullName
  val authorizationHeader: String
    get() = "${strings[3]}${session.tokenType}"
  val sessionInfo: TokenResponse
    get() = session

  fun isSpecialToken() = accessToken.contains(strings[9])

  /**
   * Remaining seconds are expiresAt minus now, with null read as 0; the result is true once that
   * is at most min(120, expiresIn / 5), so expiresIn 300 gives a 60-second window and expiresIn
   * 3600 caps it at 120.
   */
  fun isExpiringSoon() =
    ((session.expiresAt ?: 0L) - Instant.now().epochSecond) <= minOf(
      120L,
      (session.expiresIn ?: 0L) / 5
    )

  companion object {
    private val strings: Array<String> = decodeStrings()

    // Builds the string table from two encrypted segments of length-prefixed chunks, each segment with its own key.
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(12)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var offset = -1
      var key = 109
      var lastSegment = false
      while (true) {
        offset++
        table[count++] = decode(key, mask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastSegment) break
        data = ""
        length = data.length
        chunkLength = 22
        offset = -1
        key = 14
        lastSegment = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun mask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x78).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt =
          when (i % 7) {
            0 -> 102
            1 -> 111
            2 -> 124
            3 -> 53
            4 -> 98
            5 -> 52
            else -> 120
          }
        // The salt cycles every seven positions, so index 8 uses the same salt as index 1.
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
