/*
 * Holds a Google OAuth token set in serializable form, with snake_case JSON keys and the expiry
 * stored as epoch seconds. It is built from an OAuth2Token, which must carry every field except
 * the expiry. It is later refreshed through updateFrom, which returns a new copy instead of
 * changing this one.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Token
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleAccountSecureToken(@SerialName("access_token") override val accessToken: String,
                                    @SerialName("id_token") override val idToken: String,
                                    @SerialName("refresh_token") override val refreshToken: String,
                                    private val scope: String,
                                    @SerialName("token_type") val tokenType: String,
                                    @Serializable(InstantAsEpochSecondsSerializer::class)
                                    @SerialName("expires_at") override val expiresAt: Instant?,
                                    @SerialName("request_id") override val requestId: String? = null) : SecureAccountToken() {

    /**
     * Each non-null assertion throws NullPointerException if the OAuth2Token lacks that field;
     * only expiresAt may be null.
     */
    constructor(oAuth2Token: OAuth2Token, requestId: String? = null) : this(
            oAuth2Token.accessToken!!,
            oAuth2Token.idToken!!,
            oAuth2Token.refreshToken!!,
            oAuth2Token.scope!!,
            oAuth2Token.tokenType!!,
            oAuth2Token.expiresAt,
            requestId)

    // Google authorization uses the ID token rather than the access token
    override val authorizationHeader: String
            get() = "$tokenType $idToken"

    /**
     * Fields that the new token leaves null keep their current values, but expiresAt and requestId
     * are always replaced, so a null expiry clears the old one.
     */
    fun updateFrom(token: OAuth2Token, requestId: String?): GoogleAccountSecureToken {
        return this.copy(accessToken = token.accessToken ?: accessToken,
                idToken = token.idToken ?: idToken,
                refreshToken = token.refreshToken ?: refreshToken,
                scope = token.scope ?: scope,
                tokenType = token.tokenType ?: tokenType,
                expiresAt = token.expiresAt,
                requestId = requestId)
    }
}
