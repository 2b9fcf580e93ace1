/*
 * Configures OAuth2ClientImpl for an endpoint rooted at authURL. By default, the token and refresh
 * URLs are authURL plus suffixes from STRINGS, and the code-challenge parameter name and content
 * type also default to table entries. The authorization, token and refresh maps are built from
 * table keys plus the state and code verifier held by securityCodeProvider. None of these maps
 * carries a client id or a redirect uri.
 */
package com.jetbrains.toolbox.accounts.oauth.client

class ToolboxEnterpriseOAuth2Client(
  private val securityCodeProvider: SecurityCodeProvider,
  authURL: String,
  override val tokenUrl: String = authURL + STRINGS[7],
  override val refreshUrl: String = authURL + STRINGS[1],
  override val codeChallengeParamName: String = STRINGS[16],
  override val contentType: String = STRINGS[9]
) : OAuth2ClientImpl(authURL, securityCodeProvider = securityCodeProvider) {

  override fun authParams(): Map<String, String> = mutableMapOf(
    STRINGS[12] to STRINGS[3],
    STRINGS[14] to securityCodeProvider.state,
    )
  /**
   * The verifier and state must come from the same provider session that produced authParams, or
   * they will not match the earlier request.
   */
  override suspend fun getAccessTokenParams(code: String): Map<String, String> = mapOf(
    STRINGS[15] to securityCodeProvider.codeVerifier,
    STRINGS[8] to code,
    STRINGS[2] to securityCodeProvider.state
  )

  /**
   * The refresh form carries only the refresh token under a single table key.
   */
  override suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String> = mapOf(
    STRINGS[6] to refreshToken,
  )

  override fun checkRedirectUri(redirectUri: String): Boolean {
    return true
  }

  private companion object {
    // String table decoded from two encoded blocks, each made of length-prefixed chunks
    val STRINGS: Array<String> = run {
      val table = arrayOfNulls<String>(18)
      var index = 0
      var data = ""
      var length = "".length
      var chunkLength = 11
      var position = -1
      var key = 9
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
        chunkLength = 9
        position = -1
        key = 82
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    /**
     * Only a one-character chunk is XORed with 0x2f, and longer chunks pass through untouched.
     */
    fun unmask(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2f).toChar()
      }
      return chars
    }

    /**
     * Salts repeat every 7 chars, and positions 1 and 3 share salt 74; for example, with key 9,
     * index 0 is XORed with 9 xor 62 = 55.
     */
    fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 62
          1 -> 74
          2 -> 59
          3 -> 74
          4 -> 90
          5 -> 55
          else -> 47
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }
}
