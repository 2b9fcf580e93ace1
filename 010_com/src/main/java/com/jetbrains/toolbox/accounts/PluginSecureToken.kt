package com.jetbrains.toolbox.accounts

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
     * Authorization header value. Formatted as [tokenType] >>space<< [accessToken],
     * e.g. `Bearer 123456`, or just [accessToken] when [tokenType] is empty.
     */
    override val authorizationHeader: String
        get() = if (tokenType.isEmpty()) accessToken else "$tokenType $accessToken"
}
