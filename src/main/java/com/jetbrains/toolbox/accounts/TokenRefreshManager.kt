package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.SharedFlow

/**
 * Keeps the tokens of accounts of type [A] and refreshes them.
 */
interface TokenRefreshManager<A : Account, SAT : SecureAccountToken> {
  /**
   * Emits each authorization stored, read or refreshed.
   */
  val refreshFlow: SharedFlow<RefreshEvent>

  /**
   * Refreshes the stored token of [account] and returns the authorization for the new one.
   */
  suspend fun refreshAndGet(account: A): LookupResult<AuthHeader>

  /**
   * The authorization of the stored token of [account], without refreshing it; null when none is
   * stored or it can't be read.
   */
  suspend fun getStoredHeader(account: A): AuthHeader?

  suspend fun store(accountId: String, token: SAT)

  suspend fun remove(accountId: String)
}
