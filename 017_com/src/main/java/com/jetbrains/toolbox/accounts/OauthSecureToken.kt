/*
 * Holds an OAuth access and refresh token with its account type, serialized under snake_case keys,
 * and builds an authorization header value from the token type and access token. It is created
 * from an OAuth2Token and later refreshed by merging a newer OAuth2Token into it field by field.
 * Equality and hashing cover all six properties.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OauthSecureToken(
    @SerialName("type") override val accountType: String,
    @SerialName("access_token") override val accessToken: String,
    @SerialName("refresh_token") override val refreshToken: String,
    val scope: String?,
    @SerialName("token_type") override val tokenType: String,
    @SerialName("expires_at") override val expiresAt: Long
) : SecureAccountToken() {

  /**
   * Throws NullPointerException if the access token, refresh token, token type or expiry is null;
   * only scope may be absent.
   */
  constructor(oAuth2Token: OAuth2Token, type: String) : this(
      accountType = type,
      accessToken = oAuth2Token.accessToken!!,
      refreshToken = oAuth2Token.refreshToken!!,
      scope = oAuth2Token.scope,
      tokenType = oAuth2Token.tokenType!!,
      expiresAt = oAuth2Token.expiresAt!!
  )

  /**
   * For example, token type "Bearer" and access token "abc" give "Bearer abc".
   */
  override val authorizationHeader: String
    get() = "$tokenType $accessToken"

  /**
   * Keeps the current value for any field the new token leaves null, so a refresh response without
   * a refresh token keeps the old one; accountType never changes.
   */
  fun updateFrom(token: OAuth2Token): OauthSecureToken {
    return copy(
        accessToken = token.accessToken ?: accessToken,
        refreshToken = token.refreshToken ?: refreshToken,
        scope = token.scope ?: scope,
        tokenType = token.tokenType ?: tokenType,
        expiresAt = token.expiresAt ?: expiresAt
    )
  }

  override fun hashCode(): Int {
    var result = accountType.hashCode()
    result = 31 * result + accessToken.hashCode()
    result = 31 * result + refreshToken.hashCode()
    // A null scope hashes to 0 through Kotlin's nullable hashCode extension.
    result = 31 * result + scope.hashCode()
    result = 31 * result + tokenType.hashCode()
    result = 31 * result + expiresAt.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OauthSecureToken) return false

    if (accountType != other.accountType) return false
    if (accessToken != other.accessToken) return false
    if (refreshToken != other.refreshToken) return false
    if (scope != other.scope) return false
    if (tokenType != other.tokenType) return false
    if (expiresAt != other.expiresAt) return false

    return true
  }
}
