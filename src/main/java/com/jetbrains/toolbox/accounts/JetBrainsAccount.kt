package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A JetBrains Account, read from the ID token of its login.
 */
@Serializable
@SerialName("jetbrains-account")
data class JetBrainsAccount(
  override val id: String,
  val fullName: String,
  val jbaLogin: String? = null,
  val email: String,
  val linkedEmails: List<String> = emptyList(),
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val lastRefreshedAt: Instant? = null,
  @Serializable(with = DurationAsWholeSecondsSerializer::class)
  override val refreshExpiresIn: Duration? = null,
) : Account() {
  /**
   * The primary email first, then the linked ones.
   */
  val allEmails: List<String> get() = listOf(email) + linkedEmails
}

/**
 * An account of a JetBrains employee: one of its emails is at jetbrains.com.
 */
val JetBrainsAccount.isInternal: Boolean
  get() = allEmails.any { it.endsWith("@jetbrains.com", ignoreCase = true) }
