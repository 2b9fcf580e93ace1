package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Subclasses are serialized polymorphically; each needs its own serializer.
 */
@Serializable
sealed class Account {
    abstract val id: String
    abstract val lastRefreshedAt: Instant?
    abstract val refreshExpiresIn: Duration?

    /**
     * If [refreshExpiresIn] is null, the account tokens will not expire. If [refreshExpiresIn] is zero, the account
     * tokens are never valid and immediately expired. Otherwise, the account is expired once
     * [lastRefreshedAt] + [refreshExpiresIn] is not after the current time.
     */
    val expired: Boolean get() = when (val expireIn = refreshExpiresIn) {
        // No expiration means the account never expires
        null -> false
        // Zero means the account is never valid
        Duration.ZERO -> true
        else -> when (val lastRefreshed = lastRefreshedAt) {
            // Treat an unknown lastRefreshedAt timestamp as immediately expired
            null -> true
            else -> (lastRefreshed + expireIn) <= Clock.System.now()
        }
    }

    /**
     * If [refreshExpiresIn] is null, a default expiration of 30 days is assumed.
     * If [refreshExpiresIn] is zero, the account will expire immediately.
     * If [lastRefreshedAt] is null, the account will expire immediately.
     * Otherwise, [refreshExpiresIn] / 2 is used as interval between successive refresh attempts, but the minimum is
     * three days before expiration.
     */
    val willExpire: Boolean get() = when (val lastRefreshed = lastRefreshedAt) {
        // Treat an unknown lastRefreshedAt timestamp as immediately expired
        null -> true
        else -> {
            // The 30-day default applies only here. `expired` treats a null lifetime as never
            // expiring, so such accounts still get refreshed about every 15 days.
            val expireIn = refreshExpiresIn ?: 30.toDuration(DurationUnit.DAYS)
            when (expireIn) {
                // Zero means the account is never valid
                Duration.ZERO -> true
                else -> {
                    val expiresAt = lastRefreshed + expireIn
                    // This goes negative once past expiry, which makes both checks below true.
                    val remaining = expiresAt - Clock.System.now()
                    // With 30 days and a refresh 10 days ago, 20 remain, so it is false; at 16
                    // days ago, 14 remain, so it is true. With a 4-day lifetime, the 3-day bound
                    // fires after 1 day.
                    remaining <= expireIn / 2 || remaining <= 3.toDuration(DurationUnit.DAYS)
                }
            }
        }
    }
}
