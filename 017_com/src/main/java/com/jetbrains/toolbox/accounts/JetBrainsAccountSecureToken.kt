/*
 * Holds a JetBrains account's OAuth2 credentials as a serializable value whose JSON keys come from
 * the SerialName annotations. It can be built from an OAuth2Token or merged with a newer one.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSecureToken(
  @SerialName("type")
  override val accountType: String,
  @SerialName("access_token")
  override val accessToken: String,
  @SerialName("id_token")
  val idToken: String,
  @SerialName("refresh_token")
  override val refreshToken: String,
  val scope: String,
  @SerialName("token_type")
  override val tokenType: String,
  @SerialName("expires_at")
  override val expiresAt: Long
) : SecureAccountToken() {

  /**
   * Every token field must be non-null here; a null field throws NullPointerException through the
   * !! operator.
   */
  constructor(oAuth2Token: OAuth2Token) : this(
    accountType = JetBrainsAccountSecureTokenStrings.strings[5],
    accessToken = oAuth2Token.accessToken!!,
    idToken = oAuth2Token.idToken!!,
    refreshToken = oAuth2Token.refreshToken!!,
    scope = oAuth2Token.scope!!,
    tokenType = oAuth2Token.tokenType!!,
    expiresAt = oAuth2Token.expiresAt!!
  )

  override fun getAuthorizationHeader(): String {
    // The header is built from the ID token, not from the access token.
    return JetBrainsAccountSecureTokenStrings.strings[6] + idToken
  }

  /**
   * Returns a new copy and leaves this one unchanged; each field the response leaves null keeps
   * its current value, and accountType is never replaced.
   */
  fun updateFrom(token: OAuth2Token): JetBrainsAccountSecureToken {
    return copy(
      accessToken = token.accessToken ?: this.accessToken,
      idToken = token.idToken ?: this.idToken,
      refreshToken = token.refreshToken ?: this.refreshToken,
      scope = token.scope ?: this.scope,
      tokenType = token.tokenType ?: this.tokenType,
      expiresAt = token.expiresAt ?: this.expiresAt
    )
  }
}
