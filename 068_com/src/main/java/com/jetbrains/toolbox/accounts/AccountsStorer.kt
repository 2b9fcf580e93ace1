/*
 * Callable wrapper that forwards an account list to AccountManagerImpl.storeAccounts.
 */
package com.jetbrains.toolbox.accounts

class AccountsStorer(
    private val impl: AccountManagerImpl
) {
    suspend operator fun invoke(accounts: List<Account>) {
        impl.storeAccounts(accounts)
    }
}
