package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A JetBrains AI token: the [token] both authorizes the requests and is handed back to get the next
 * one, until [expiresAt].
 */
@Serializable
data class JBAIToken(
  val token: String,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val expiresAt: Instant?,
) : SecureAccountToken() {
  override val authorizationHeader: String
    get() = "Bearer $token"

  override val accessToken: String
    get() = token

  override val idToken: String?
    get() = null

  override val refreshToken: String
    get() = token
}
