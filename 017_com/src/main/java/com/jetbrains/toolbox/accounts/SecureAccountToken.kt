package com.jetbrains.toolbox.accounts

import java.time.Instant
import kotlin.math.min
import kotlinx.serialization.Serializable

@Serializable
sealed class SecureAccountToken {
    abstract val authorizationHeader: String
    abstract val accessToken: String
    abstract val refreshToken: String
    abstract val tokenType: String
    abstract val expiresAt: Long
    abstract val accountType: String

    // Compares the seconds left until expiration with the smaller of 120 seconds and a fifth of them.
    fun isExpiredOrAlmostExpired(): Boolean {
        val secondsToExpiration = expiresAt - Instant.now().epochSecond
        val maximumTokenLifeTime = min(120L, secondsToExpiration / 5)

        return secondsToExpiration <= maximumTokenLifeTime
    }
}
