/*
 * Holds an authorization header with optional ID and access tokens and an optional expiry, and
 * serializes the expiry as epoch seconds.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Generic Auth [token][header] and teach what are the [idToken] and [accessToken] and when [expiresAt]
 */
@Serializable
data class AuthToken private constructor(
    val header: String,
    val idToken: String?,
    val accessToken: String?,
    private val expiresAtEpochSeconds: Long?
) {
    /**
     * Built from the stored seconds instead of being serialized itself, and null when no expiry
     * was given.
     */
    @Transient
    val expiresAt: Instant? = expiresAtEpochSeconds?.let { Instant.fromEpochSeconds(it) }

    /**
     * Keeps only the whole epoch seconds of the Instant, so 10.7 s becomes 10.
     */
    constructor(header: String, idToken: String?, accessToken: String?, expiresAt: Instant?) : this(
        header,
        idToken,
        accessToken,
        expiresAt?.epochSeconds,
    )

    constructor(token: SecureAccountToken) : this(
        token.authorizationHeader,
        token.idToken,
        token.accessToken,
        token.expiresAt,
    )
}
