/*
 * Refreshes the given token for an account through the provider's auth manager and returns its
 * result.
 */
package com.jetbrains.toolbox.accounts

private class RefreshAuthResult
constructor(
    private val provider: AccountProviderImpl<*, *>,
    private val account: Account,
    private val auth: AuthToken,
) {
    suspend fun invoke() = provider.authManager.refreshAndGet(account, auth)
}
