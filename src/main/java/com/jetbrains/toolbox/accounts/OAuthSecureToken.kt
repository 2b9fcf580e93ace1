/*
 * Stores an OAuth access and refresh token pair as a serializable account token that is built from
 * an OAuth2Token response and merged with later responses. The secondary constructor fails with
 * IllegalArgumentException when the access token, refresh token or token type is absent, while
 * updateFrom keeps the stored value of each absent field.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OAuthSecureToken constructor(
  @SerialName("access_token") override val accessToken: String,
  @SerialName("refresh_token") override val refreshToken: String,
  private val scope: String?,
  @SerialName("token_type") val tokenType: String,
  @SerialName("expires_at") @Serializable(with = InstantAsEpochSecondsSerializer::class) override val expiresAt: Instant?,
) : SecureAccountToken() {
  constructor(oAuth2Token: OAuth2Token) : this(
    accessToken = requireNotNull(oAuth2Token.accessToken) { "accessToken is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1" },
    refreshToken = requireNotNull(oAuth2Token.refreshToken) { "refreshToken is missing but needed" },
    scope = oAuth2Token.scope,
    tokenType = requireNotNull(oAuth2Token.tokenType) { "tokenType is missing but required by https://www.rfc-editor.org/rfc/rfc6749.html#section-5.1" },
    expiresAt = oAuth2Token.expiresAt,
  )

  /**
   * The organization's server issues no ID token with its access token.
   */
  override val idToken: String?
    get() = null

  /**
   * For example, token type "Bearer" and access token "abc" give "Bearer abc", and an empty token
   * type yields just "abc".
   */
  override val authorizationHeader: String
    get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"

  fun updateFrom(token: OAuth2Token): OAuthSecureToken {
    val accessToken = token.accessToken ?: this.accessToken
    val refreshToken = token.refreshToken ?: this.refreshToken
    val scope = token.scope ?: this.scope
    val tokenType = token.tokenType ?: this.tokenType
    // Unlike the other fields, expiresAt is always taken from the new token, so a response without
    // an expiry clears the stored one.
    return copy(
      accessToken = accessToken,
      refreshToken = refreshToken,
      scope = scope,
      tokenType = tokenType,
      expiresAt = token.expiresAt,
    )
  }
}
