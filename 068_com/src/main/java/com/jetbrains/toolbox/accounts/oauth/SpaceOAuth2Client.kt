/*
 * Subclasses OAuth2Client to get and refresh tokens. Each override builds a parameter map and
 * passes it, with the value from auth(), to getToken. The map keys, fixed values and credentials
 * come from a string table. The companion fills that table once, when the class loads, by
 * XOR-decoding length-prefixed chunks.
 */
package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import java.util.Base64

class SpaceOAuth2Client(
  authUrl: String,
  tokenUrl: String,
  clientId: String,
  redirectUrl: String,
  scopes: List<String>,
  accessType: String = strings[14],
) : OAuth2Client(clientId, redirectUrl, authUrl, scopes, tokenUrl, accessType) {
  /**
   * Exchanges a received code. The map pairs table entries with the redirect URL, client id,
   * myCodeVerifier, the code and myState.
   */
  override suspend fun getRequestToken(session: DownloadSession, code: String) = getToken(session, mapOf(
      strings[20] to strings[19],
      strings[3] to redirectUrl,
      strings[2] to clientId,
      strings[8] to myCodeVerifier,
      strings[13] to code,
      strings[23] to myState), auth())

  /**
   * A refresh sends only one fixed table value, the refresh token and the client id, plus the same
   * auth() value.
   */
  override suspend fun getRefreshToken(session: DownloadSession, refreshToken: String) = getToken(session, mapOf(
      strings[12] to strings[0],
      strings[7] to refreshToken,
      strings[16] to clientId), auth())

  private fun auth(): String {
    // Joins two table entries with a colon, Base64-encodes the UTF-8 bytes and puts a third entry
    // in front. The encoder field is set during construction, so it exists before either token
    // method can call this.
    val encodedAuthValue = String(encoder.encode("${strings[10]}:${strings[18]}".toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
    return strings[15] + encodedAuthValue
  }

  private val encoder  = Base64.getEncoder()

  companion object {
    // Encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = run {
      val result = Array(24) { "" }
      val next = decodeSegment("", 13, 124, result, 0)
      decodeSegment("", 6, 24, result, next)
      result
    }

    // Each chunk is prefixed by its length; the first length is passed in
    private fun decodeSegment(data: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
      var index = start
      var chunkLength = firstLength
      var offset = -1
      while (true) {
        offset++
        result[index++] = decode(key, unscramble(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= data.length) {
          return index
        }
        chunkLength = data[offset].code
      }
    }

    private fun unscramble(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        // Only one-character chunks get this extra XOR. Longer ones come back unchanged.
        chars[0] = (chars[0].code xor 0x56).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val mask = when (position % 7) {
          0 -> 29
          1 -> 20
          2 -> 51
          3 -> 16
          4 -> 88
          5 -> 102
          else -> 86
        }
        // Each char is XORed with key xor the mask for its position. With key 124 at position 0
        // that is 124 xor 29 = 97. Applying the same XOR twice restores the input.
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
