/*
 * Serializable feed address; authenticator is optional and skipping-when-unauthorized defaults
 * off.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedLocation(
  val url: String,
  val authenticator: Authenticator? = null,
  val shouldSkipUpdateWhenUnauthorized: Boolean = false,
)
