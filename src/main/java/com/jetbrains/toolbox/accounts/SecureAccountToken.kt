/*
 * Sealed serializable base for account tokens: subclasses supply the header and token fields, and
 * requestId is null unless overridden.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class SecureAccountToken {
    abstract val authorizationHeader: String
    abstract val accessToken: String
    abstract val idToken: String?
    abstract val refreshToken: String
    abstract val expiresAt: Instant?
    open val requestId: String?
        get() = null
}
