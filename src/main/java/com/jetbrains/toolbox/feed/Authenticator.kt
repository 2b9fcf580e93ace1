/*
 * Holds one authenticator entry from the feed as two strings, each decoded through
 * InterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.libraries.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property source is read from and written to the key type, not source.
 */
@Serializable
data class Authenticator(
  @SerialName("type")
  @Serializable(with = InterningStringSerializer::class)
  val source: String,
  @SerialName("token_type")
  @Serializable(with = InterningStringSerializer::class)
  val tokenType: String
)
