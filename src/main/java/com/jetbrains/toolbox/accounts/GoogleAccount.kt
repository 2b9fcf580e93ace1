/*
 * Serializable Google account record, tagged "google-account" so polymorphic Account serialization
 * can tell it apart; it satisfies both Account and AccountWithEmail.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * lastRefreshedAt and refreshExpiresIn go through custom serializers and default to null; a null
 * refreshExpiresIn leaves the inherited expired flag false.
 */
@Serializable
@SerialName("google-account")
data class GoogleAccount(
    override val id: String,
    val fullName: String,
    override val email: String,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant? = null,
    @Serializable(with = DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration? = null
) : Account(), AccountWithEmail
