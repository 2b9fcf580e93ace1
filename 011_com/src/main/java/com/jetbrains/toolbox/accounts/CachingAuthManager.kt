/*
 * Keeps an in-memory, per-account cache of authorization headers in front of a
 * TokenRefreshManager, with every public suspend method except getStoredHeader running under one
 * Mutex. A lookup checks the cache first, then a fallback chosen at construction, and only then
 * asks the wrapped manager to refresh. Refreshes, stores and removals are mirrored into the cache.
 * Refresh events from the wrapped manager, plus events for headers passed to cache, are published
 * through refreshFlow.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachingAuthManager<A : Account, SAT : SecureAccountToken>(
  private val tokenRefreshManager: TokenRefreshManager<A, in SAT>,
  coroutineScope: CoroutineScope,
  refreshTokenOnFirstRequest: Boolean
) : AuthManager<A, SAT> {

  private val lock = Mutex()
  /**
   * Maps account id to its last known header and is written only while lock is held.
   */
  private val accountIdToAuth = hashMapOf<String, AuthHeader>()
  /**
   * With no replay, a collector sees only events emitted after it subscribes.
   */
  private val _refreshFlow = MutableSharedFlow<RefreshEvent>(replay = 0)
  private val storedTokenFallback: TokenFallback<A> = if (refreshTokenOnFirstRequest) {
    // return nothing here so that the first request refreshes the token
    object : TokenFallback<A> {
      override suspend fun get(account: A): AuthHeader? = null
    }
  } else {
    // read the stored header from the token refresh manager and cache it
    object : TokenFallback<A> {
      override suspend fun get(account: A): AuthHeader? {
        return tokenRefreshManager.getStoredHeader(account)?.also {
          accountIdToAuth[account.id] = it
        }
      }
    }
  }
  override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

  init {
    // Forwarding lasts as long as coroutineScope and stops when that scope is cancelled.
    coroutineScope.launch {
      // forward events from the wrapped token refresh manager into the current manager
      tokenRefreshManager.refreshFlow.collect(_refreshFlow)
    }
  }

  override suspend fun get(account: A): LookupResult<AuthHeader> {
    return lock.withLock {
      val response = accountIdToAuth[account.id] ?: storedTokenFallback.get(account)
      // nothing cached or stored: refresh the token
      if (response != null) LookupResult.Found(response) else refreshCacheAndGetUnsafe(account)
    }
  }

  override suspend fun cache(accountId: String, auth: String) {
    lock.withLock {
      // Headers given directly carry no expiry.
      accountIdToAuth[accountId] = AuthHeader(auth, null)
      _refreshFlow.emit(RefreshEvent(accountId, auth, null))
    }
  }

  override suspend fun refreshAndGet(account: A, invalidAuth: String?): LookupResult<AuthHeader> {
    return lock.withLock {
      if (invalidAuth != null) {
        val storedAuth = accountIdToAuth[account.id]
        // A cached header that differs from the rejected one was already replaced, for example by
        // another caller's refresh, so it is returned without refreshing again. A missing or equal
        // header falls through to a refresh.
        if (storedAuth?.value != invalidAuth && storedAuth != null) {
          return@withLock LookupResult.Found(storedAuth)
        }
      }
      refreshCacheAndGetUnsafe(account)
    }
  }

  override suspend fun store(accountId: String, token: SAT) {
    lock.withLock {
      tokenRefreshManager.store(accountId, token)
      accountIdToAuth[accountId] = AuthHeader(token.authorizationHeader, token.expiresAt)
    }
  }

  override suspend fun remove(accountId: String) {
    lock.withLock {
      accountIdToAuth.remove(accountId)
      tokenRefreshManager.remove(accountId)
    }
  }

  /**
   * Touches the cache without locking, so callers must already hold lock. Found overwrites the
   * entry, NotFound evicts it, and other results leave it unchanged.
   */
  private suspend fun refreshCacheAndGetUnsafe(account: A): LookupResult<AuthHeader> {
    val response = tokenRefreshManager.refreshAndGet(account)
    if (response is LookupResult.Found) {
      accountIdToAuth[account.id] = response.value
    }
    if (response is LookupResult.NotFound) {
      accountIdToAuth.remove(account.id)
    }
    return response
  }

  override suspend fun getStoredHeader(account: A): AuthHeader? = accountIdToAuth[account.id]

  private fun interface TokenFallback<A : Account> {

    suspend fun get(account: A): AuthHeader?

  }

}
