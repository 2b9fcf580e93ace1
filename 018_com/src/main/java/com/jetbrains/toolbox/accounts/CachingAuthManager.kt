/*
 * Wraps another AuthManager with an in-memory map from account id to AuthToken, so repeated
 * lookups can skip the origin. Every public operation runs under one Mutex. The private helpers
 * that call the origin and update the map expect that lock to be held already. Refresh events from
 * the origin are relayed into this manager's own flow, and cache emits one as well.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachingAuthManager<A, SAT> constructor(
    origin: AuthManager<A, in SAT>,
    private val refreshOnFirstGet: Boolean,
    coroutineScope: CoroutineScope
) : AuthManager<A, SAT> where A : Account, SAT : SecureAccountToken {
    private val origin = origin as AuthManager<A, SAT>
    private val lock = Mutex()
    /**
     * Filled by cache, store and Found lookups. Entries are dropped by remove or by a NotFound
     * refresh.
     */
    private val accountIdToAuth = HashMap<String, AuthToken>()
    private val _refreshFlow = MutableSharedFlow<RefreshEvent>()
    public override val refreshFlow: SharedFlow<RefreshEvent> = _refreshFlow.asSharedFlow()

    init {
        // Forward the origin's refresh events to our own subscribers
        coroutineScope.launch {
            this@CachingAuthManager.origin.refreshFlow.collect(_refreshFlow)
        }
    }

    public override suspend fun get(account: A): LookupResult<AuthToken> {
        return lock.withLock {
            val response = accountIdToAuth[account.id]
            if (response != null) {
                LookupResult.Found(response)
            } else if (refreshOnFirstGet) {
                refreshCacheAndGetUnsafe(account, null)
            } else {
                getCacheAndGetUnsafe(account)
            }
        }
    }

    public override suspend fun cache(accountId: String, auth: AuthToken) {
        lock.withLock {
            accountIdToAuth[accountId] = auth
            // This emit runs while the lock is held, so subscribers see events in the same order
            // the map changed.
            _refreshFlow.emit(RefreshEvent(accountId, auth.header, null))
        }
    }

    public override suspend fun refreshAndGet(
        account: A,
        invalidAuth: AuthToken?
    ): LookupResult<AuthToken> {
        return lock.withLock {
            // If the cached token differs from the one the caller found invalid, another caller
            // has already refreshed it. For example, if the caller reports A and the cache holds
            // B, B is returned without a second origin refresh.
            if (invalidAuth != null) {
                val storedAuth = accountIdToAuth[account.id]
                if (storedAuth != null && storedAuth != invalidAuth) {
                    return@withLock LookupResult.Found(storedAuth)
                }
            }
            refreshCacheAndGetUnsafe(account, invalidAuth)
        }
    }

    public override suspend fun store(accountId: String, token: SAT) {
        lock.withLock {
            // The origin is written first, so if it throws, the map keeps its old entry.
            origin.store(accountId, token)
            accountIdToAuth[accountId] = AuthToken(token)
        }
    }

    public override suspend fun remove(accountId: String) {
        lock.withLock {
            accountIdToAuth.remove(accountId)
            origin.remove(accountId)
        }
    }

    // Caller must hold the lock
    private suspend fun refreshCacheAndGetUnsafe(account: A, invalidAuth: AuthToken?): LookupResult<AuthToken> {
        val response = origin.refreshAndGet(account, invalidAuth)
        if (response is LookupResult.Found) {
            accountIdToAuth[account.id] = response.value
        }
        // Any result other than Found or NotFound leaves the cached entry unchanged.
        if (response is LookupResult.NotFound) {
            accountIdToAuth.remove(account.id)
        }
        return response
    }

    // Caller must hold the lock
    private suspend fun getCacheAndGetUnsafe(account: A): LookupResult<AuthToken> {
        val response = origin.get(account)
        if (response is LookupResult.Found) {
            accountIdToAuth[account.id] = response.value
        }
        return response
    }
}
