package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant

/**
 * Response for authentication header fetching requests
 */
data class AuthHeader(

  /**
   * The auth header for accessing information from the server.
   */
  val value: String,

  /**
   * Absolute expiry for the token. If missing, the token doesn't expire.
   */
  val expiresAt: Instant?
)
