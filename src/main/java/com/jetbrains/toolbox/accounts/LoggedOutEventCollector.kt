/*
 * On logout, drops the account's expiration time and failure record from the scheduler's shared
 * maps, so the periodic check no longer refreshes it.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.FlowCollector

/**
 * Processes [AuthEvent.LoggedOut].
 */
internal class LoggedOutEventCollector(private val scheduler: TokenRefreshScheduler<*, *>) :
  FlowCollector<AuthEvent.LoggedOut> {
  override suspend fun emit(value: AuthEvent.LoggedOut) {
    scheduler.accountIdToExpiresAt.remove(value.account.id)
    scheduler.accountIdToFailure.remove(value.account.id)
  }
}
