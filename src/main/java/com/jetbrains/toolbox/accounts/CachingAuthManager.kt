/*
 * Wraps another AuthManager with an in-memory cache of auth tokens per account id, guarded by one
 * mutex, plus short-lived records of Unavailable refresh results so that repeated refreshes are
 * skipped until they expire. get serves a cached token first, then falls back to origin's refresh
 * or plain get, depending on refreshOnFirstGet. All public methods take the same lock, and the
 * private helpers rely on it already being held. Refresh events from origin are forwarded into
 * this manager's own flow, which cache() also emits to.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.app.keychain.LookupResult.Found
import com.jetbrains.app.keychain.LookupResult.NotFound
import com.jetbrains.app.keychain.LookupResult.Unavailable
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class CachingAuthManager<A : Account, SAT : SecureAccountToken>(
  private val origin: AuthManager<A, in SAT>,
  private val refreshOnFirstGet: Boolean,
  private val clock: Clock,
  coroutineScope: CoroutineScope,
  private val unavailableFor: Duration = 30.toDuration(DurationUnit.SECONDS),
) : AuthManager<A, SAT> {
  private val lock = Mutex()
  /**
   * Holds the last token known for each account id; get returns an entry here without consulting
   * origin.
   */
  private val accountIdToAuth = hashMapOf<String, AuthToken>()
  /**
   * Each entry carries an expiry instant, after which it is discarded on the next lookup.
   */
  private val accountIdToUnavailable = hashMapOf<String, CachedUnavailable>()
  private val _refreshFlow: MutableSharedFlow<RefreshEvent> = MutableSharedFlow()
  override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

  init {
    coroutineScope.launch {
      // Forwarding lasts as long as the given scope stays active.
      origin.refreshFlow.collect(_refreshFlow)
    }
  }

  override suspend fun get(account: A): LookupResult<AuthToken> {
    lock.withLock {
      val response = accountIdToAuth.get(account.id)
      if (response != null) {
        return Found(response)
      }
      return if (refreshOnFirstGet) {
        refreshCacheAndGetUnsafe(account, null)
      }
      else {
        getCacheAndGetUnsafe(account)
      }
    }
  }

  override suspend fun cache(accountId: String, auth: AuthToken) {
    lock.withLock {
      accountIdToAuth[accountId] = auth
      accountIdToUnavailable.remove(accountId)
      // This is emitted while the lock is held, and a MutableSharedFlow created with defaults
      // suspends emit until subscribers take the value, so other callers wait meanwhile.
      _refreshFlow.emit(RefreshEvent(accountId, auth.header, null))
    }
  }

  override suspend fun refreshAndGet(account: A, invalidAuth: AuthToken?) = lock.withLock {
    if (invalidAuth != null) {
      val storedAuth = accountIdToAuth.get(account.id)
      // For example, if the caller's rejected token has header H1 but the cache already holds H2,
      // H2 is returned without a refresh; with no cached entry or equal headers, origin is
      // refreshed.
      if (storedAuth != null && storedAuth.header != invalidAuth.header) {
        return@withLock Found(storedAuth)
      }
    }
    refreshCacheAndGetUnsafe(account, invalidAuth)
  }

  override suspend fun store(accountId: String, token: SAT) {
    lock.withLock {
      origin.store(accountId, token)
      accountIdToUnavailable.remove(accountId)
      // Unlike cache(), this emits no refresh event.
      accountIdToAuth[accountId] = AuthToken(token)
    }
  }

  override suspend fun remove(accountId: String) {
    lock.withLock {
      accountIdToAuth.remove(accountId)
      accountIdToUnavailable.remove(accountId)
      // The local entries are cleared before origin is called, so they are gone even if
      // origin.remove fails.
      origin.remove(accountId)
    }
  }

  // Callers must hold the lock.
  private suspend fun refreshCacheAndGetUnsafe(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
    val unavailable = unavailableCacheHit(account.id)
    if (unavailable != null) {
      return unavailable
    }
    val response = origin.refreshAndGet(account, invalidAuth)
    if (response is Found) {
      accountIdToAuth[account.id] = response.value
    }
    if (response is NotFound) {
      accountIdToAuth.remove(account.id)
    }
    if (response is Unavailable) {
      // With the default 30 seconds, an Unavailable result at time T makes refreshes for this
      // account return it until T+30s.
      accountIdToUnavailable[account.id] = CachedUnavailable(response, clock.now() + unavailableFor)
    }
    else {
      // Found or NotFound clears any earlier unavailable record.
      accountIdToUnavailable.remove(account.id)
    }
    return response
  }

  // Callers must hold the lock.
  private suspend fun getCacheAndGetUnsafe(account: A): LookupResult<AuthToken> {
    // Unlike the refresh path, NotFound and Unavailable here leave both maps unchanged.
    val response = origin.get(account)
    if (response is Found) {
      accountIdToAuth[account.id] = response.value
    }
    return response
  }

  private fun unavailableCacheHit(accountId: String): Unavailable? {
    val cached = accountIdToUnavailable.get(accountId) ?: return null
    // An entry whose expiry equals the current time is already treated as expired.
    if (clock.now() >= cached.until) {
      accountIdToUnavailable.remove(accountId)
      return null
    }
    Logger.debug("Skipping the refresh for account $accountId until ${cached.until}: ${cached.result.reason}")
    return cached.result
  }
}
