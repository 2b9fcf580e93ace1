/*
 * Applies a refreshed authorization header to an account, stamps it with the provider clock's
 * current time and writes it back through the provider.
 */
package com.jetbrains.toolbox.accounts

private class AuthRefreshAccountUpdate

constructor(
    private val provider: AccountProviderImpl<*, *>,
    private val account: Account,
    private val authRefreshEvent: RefreshEvent,

) {
    suspend fun invoke() {
        // This value is computed from the account captured at construction, before the stored
        // entry is read or changed.
        val updatedAccount = provider.updateAccountTimestamp(
            provider.updateAccountFromAuth(account, authRefreshEvent.authorizationHeader),
            provider.clock.now(),
            null,
        )

        // Only replace the stored account if it still exists
        provider.updateAccount(account.id) {
            it?.let {
                updatedAccount
            }
        }
    }
}
