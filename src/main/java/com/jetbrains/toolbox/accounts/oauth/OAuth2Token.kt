package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token response of an OAuth2 server (RFC 6749, section 5.1). [expiresAt] is not sent by the
 * server: the client sets it from [expiresIn] when the token arrives.
 */
@Serializable
data class OAuth2Token(
  @SerialName("access_token") val accessToken: String? = null,
  @SerialName("id_token") val idToken: String? = null,
  @SerialName("refresh_token") val refreshToken: String? = null,
  val scope: String? = null,
  @SerialName("token_type") val tokenType: String? = null,
  @SerialName("expires_in") @Serializable(with = DurationAsWholeSecondsSerializer::class)
  val expiresIn: Duration? = null,
  @SerialName("refresh_expires_in") @Serializable(with = DurationAsWholeSecondsSerializer::class)
  val refreshExpiresIn: Duration? = null,
  @SerialName("expires_at") @Serializable(with = InstantAsEpochSecondsSerializer::class)
  val expiresAt: Instant? = null,
)
