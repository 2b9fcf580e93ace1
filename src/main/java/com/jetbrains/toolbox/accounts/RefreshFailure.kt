package com.jetbrains.toolbox.accounts

import kotlin.time.Instant

/**
 * Information about the refresh failure for the account.
 *
 * @param count how many times we have failed to refresh the account's token in a row.
 * @param dontRetryBefore the moment in time when we may retry.
 */
internal data class RefreshFailure(val count: Int, val dontRetryBefore: Instant)
