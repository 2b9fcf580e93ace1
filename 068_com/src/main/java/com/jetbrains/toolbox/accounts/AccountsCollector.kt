/*
 * Collects one provider's account flow; on each emission an AccountsEmitter sends a merged account
 * list into the producer scope.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.channels.ProducerScope

class AccountsCollector(
    private val provider: AccountProvider<Account>,
    private val providers: List<AccountProvider<Account>>,
    private val scope: ProducerScope<List<Account>>,
) {
    suspend fun collect() {
        // Suspends for as long as the provider's accounts flow keeps running.
        provider.accounts.collect(AccountsEmitter(providers, scope))
    }
}
