package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Account token data. This data class contains sensitive information.
 */
@Serializable
data class PluginSecureToken(
    override val accessToken: String,
    override val refreshToken: String,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val expiresAt: Instant?,
    val tokenType: String,
    override val idToken: String? = null,
    val scope: String? = null,
    val refreshExpiresInSeconds: Long? = null,
) : SecureAccountToken() {
    /**
     * Throws IllegalArgumentException when the access token, refresh token or token type is null.
     */
    constructor(token: OAuth2Token) : this(
        accessToken = requireNotNull(token.accessToken) { "accessToken is missing" },
        refreshToken = requireNotNull(token.refreshToken) { "refreshToken is missing" },
        expiresAt = token.expiresAt,
        tokenType = requireNotNull(token.tokenType) { "tokenType is missing" },
        idToken = token.idToken,
        scope = token.scope,
        refreshExpiresInSeconds = token.refreshExpiresIn?.inWholeSeconds,
    )

    /**
     * Missing fields of the refreshed [token] keep their current values, except expiresAt.
     */
    fun updateFrom(token: OAuth2Token): PluginSecureToken = copy(
        accessToken = token.accessToken ?: accessToken,
        refreshToken = token.refreshToken ?: refreshToken,
        expiresAt = token.expiresAt,
        tokenType = token.tokenType ?: tokenType,
        idToken = token.idToken ?: idToken,
        scope = token.scope ?: scope,
        refreshExpiresInSeconds = token.refreshExpiresIn?.inWholeSeconds ?: refreshExpiresInSeconds,
    )

    /**
     * Authorization header value. Formatted as [tokenType] >>space<< [accessToken],
     * e.g. `Bearer 123456`, or just [accessToken] when [tokenType] is empty.
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"
}
