/*
 * Writes the expiration time carried by each refresh event into the scheduler's shared maps, which
 * the scheduler's periodic check reads to decide which tokens to refresh.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.toStdlibInstant
import org.tinylog.kotlin.Logger

/**
 * Processes [RefreshEvent].
 */
internal class RefreshEventCollector(
  private val accountProvider: AccountProvider<*>,
  private val scheduler: TokenRefreshScheduler<*, *>
) : FlowCollector<RefreshEvent> {
  override suspend fun emit(value: RefreshEvent) {
    val expiresAt = value.expiresAt
    var accountId: String? = value.accountId
    // An event without an account ID is credited to the only account; with zero or several
    // accounts it is ignored.
    if (accountId == null) {
      accountId = accountProvider.accounts.value.singleOrNull()?.id
    }

    // A new expiration time also clears past failures, which lifts any backoff or stop the
    // scheduler imposed.
    if (expiresAt != null) {
      if (accountId != null) {
        Logger.trace("Storing new expiration time $expiresAt for account $accountId")
        scheduler.accountIdToExpiresAt[accountId] = expiresAt.toStdlibInstant()

        // Reset the refresh failures for the account.
        scheduler.accountIdToFailure.remove(accountId)
      }
    } else {
      // Treat the token as never expiring.
      if (accountId != null) {
        scheduler.accountIdToExpiresAt.remove(accountId)
        scheduler.accountIdToFailure.remove(accountId)
      }
    }
  }
}
