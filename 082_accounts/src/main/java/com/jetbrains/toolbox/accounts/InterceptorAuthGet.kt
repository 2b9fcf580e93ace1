/*
 * Looks up the account's current authorization through the provider's auth manager.
 */
package com.jetbrains.toolbox.accounts

private class InterceptorAuthGet
constructor(
    private val provider: AccountProviderImpl<*, *>,
    private val account: Account
) {
    suspend fun invoke() = provider.authManager.get(account)
}
