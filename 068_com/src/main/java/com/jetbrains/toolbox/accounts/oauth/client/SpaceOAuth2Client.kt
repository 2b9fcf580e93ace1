/*
 * Supplies the OAuth2 request parameters that OAuth2ClientImpl sends for the authorization
 * request, the code-for-token exchange and the token refresh. Every key and fixed value comes from
 * the companion's STRINGS table. The per-session state and code verifier are read from
 * securityCodeProvider, so the same provider instance must back both the authorization step and
 * the later token exchange for those values to match. Redirects are accepted only when they equal
 * redirectUri.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import java.util.Base64

class SpaceOAuth2Client(
  val redirectUri: String,
  override val tokenUrl: String,
  override val refreshUrl: String = tokenUrl,
  private val securityCodeProvider: SecurityCodeProvider,
  authUrl: String
) : OAuth2ClientImpl(authUrl, STRINGS[13], securityCodeProvider)
{


  private val clientId = STRINGS[15]


  /**
   * Two scope entries, sent as one value joined with a separator from the table in authParams.
   */
  private val scopes = sequenceOf(STRINGS[22], STRINGS[26]).toList()

  override fun authParams(): Map<String, String> = mutableMapOf(
    STRINGS[12] to clientId,
    STRINGS[1] to redirectUri,
    STRINGS[30] to STRINGS[24],
    STRINGS[21] to securityCodeProvider.state,
    STRINGS[17] to scopes.joinToString(STRINGS[25]),
    STRINGS[6] to STRINGS[9]
  )

  private val encoder: Base64.Encoder = Base64.getEncoder()

  /**
   * Concatenates two table entries, Base64-encodes their UTF-8 bytes and prepends a third entry,
   * so the result is rebuilt on every call but never changes.
   */
  override fun auth(): String =
    "${STRINGS[2]}${STRINGS[18]}".let {
      STRINGS[20] + encoder.encode(it.toByteArray(Charsets.UTF_8)).toString(Charsets.UTF_8)
    }


  /**
   * The state is sent again alongside the code verifier, so securityCodeProvider must still hold
   * the values it produced when authParams was built.
   */
  override suspend fun getAccessTokenParams(code: String): Map<String, String> = mapOf(
    STRINGS[27] to STRINGS[31],
    STRINGS[11] to redirectUri,
    STRINGS[5] to clientId,
    STRINGS[32] to securityCodeProvider.codeVerifier,
    STRINGS[29] to code,
    STRINGS[14] to securityCodeProvider.state
  )

  override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> = mapOf(
    STRINGS[7] to STRINGS[0],
    STRINGS[8] to refreshToken,
    STRINGS[5] to clientId
  )

  /**
   * Plain string equality, so any difference in case or a trailing slash rejects the redirect.
   */
  override fun checkRedirectUri(redirectUri: String): Boolean = redirectUri == this.redirectUri

  private companion object {
    // String table decoded from two encoded blocks, each made of length-prefixed chunks
    val STRINGS: Array<String> = run {
      val table = arrayOfNulls<String>(35)
      var index = 0
      var data = ""
      var length = "".length
      var chunkLength = 13
      var position = -1
      var key = 95
      var secondBlock = false
      while (true) {
        position++
        val chunk = data.substring(position, position + chunkLength)
        table[index++] = decode(key, unmask(chunk))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondBlock) break
        data = ""
        length = "".length
        chunkLength = 10
        position = -1
        key = 84
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    /**
     * Only a one-character chunk gets the extra XOR with 0x35, and longer chunks are returned
     * unchanged.
     */
    fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x35).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a salt that cycles every 7 positions; for example, index 8
     * takes the salt of index 1 (65), and with key 95 the mask is 95 xor 65 = 30.
     */
    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 33
          1 -> 65
          2 -> 52
          3 -> 69
          4 -> 24
          5 -> 123
          else -> 53
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
