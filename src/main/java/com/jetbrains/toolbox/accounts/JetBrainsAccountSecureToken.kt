/*
 * Holds a JetBrains account's OAuth tokens as an immutable serializable value, with snake_case
 * JSON keys and expiry stored as epoch seconds. It is built from an OAuth2Token, and updateFrom
 * merges a refreshed token into a new copy.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The scope key is serialized as "scope", and request_id may be absent from input, in which case
 * it becomes null.
 */
@Serializable
data class JetBrainsAccountSecureToken(
    @SerialName("access_token") override val accessToken: String,
    @SerialName("id_token") override val idToken: String,
    @SerialName("refresh_token") override val refreshToken: String,
    private val scope: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_at") @Serializable(with = InstantAsEpochSecondsSerializer::class) override val expiresAt: Instant?,
    @SerialName("request_id") override val requestId: String? = null,
) : SecureAccountToken() {

    /**
     * Each field except expiresAt must be non-null on the OAuth2Token, otherwise the !! throws
     * NullPointerException.
     */
    constructor(oAuth2Token: OAuth2Token, requestId: String? = null) : this(
        oAuth2Token.accessToken!!,
        oAuth2Token.idToken!!,
        oAuth2Token.refreshToken!!,
        oAuth2Token.scope!!,
        oAuth2Token.tokenType!!,
        oAuth2Token.expiresAt,
        requestId
    )

    /**
     * The header carries the ID token, not the access token.
     */
    override val authorizationHeader: String get() = "Bearer $idToken"

    // Fields missing from the refreshed token keep their current values; expiry is always taken from it.
    fun updateFrom(token: OAuth2Token, requestId: String? = this.requestId): JetBrainsAccountSecureToken {
        // If no requestId is passed, the current one is kept. A refreshed token without expiry
        // yields a copy whose expiresAt is null.
        return copy(
            accessToken = token.accessToken ?: accessToken,
            idToken = token.idToken ?: idToken,
            refreshToken = token.refreshToken ?: refreshToken,
            scope = token.scope ?: scope,
            tokenType = token.tokenType ?: tokenType,
            expiresAt = token.expiresAt,
            requestId = requestId,
        )
    }
}
