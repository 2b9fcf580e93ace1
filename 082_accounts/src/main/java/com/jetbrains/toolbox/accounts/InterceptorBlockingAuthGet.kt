package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.BlockingCalls

import kotlinx.coroutines.withContext

/**
 * Reuses InterceptorAuthGet so the blocking and suspending paths fetch tokens identically.
 */
private class InterceptorBlockingAuthGet

constructor(
    private val provider: AccountProviderImpl<*, *>,
    private val account: Account
) {
    /**
     * Fetches the account's auth token in the [BlockingCalls] context.
     */
    suspend fun invoke() = withContext(BlockingCalls) { InterceptorAuthGet(provider, account).invoke() }
}
