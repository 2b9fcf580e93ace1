package com.jetbrains.toolbox.accounts

import kotlinx.datetime.Instant

/**
 * A new [authorizationHeader] for the account [accountId] (null: for whichever account there is);
 * [expiresAt] is null for a token that doesn't expire; [caller] names who asked for the refresh, when known.
 */
data class RefreshEvent(
  val accountId: String?,
  val authorizationHeader: String,
  val expiresAt: Instant?,
  val caller: String? = null,
)
