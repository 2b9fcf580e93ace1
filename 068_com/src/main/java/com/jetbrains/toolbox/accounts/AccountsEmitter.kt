/*
 * Flow collector that ignores the emitted list and instead sends every provider's current
 * accounts, flattened in list order.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

class AccountsEmitter(
    private val providers: List<AccountProvider<Account>>,
    private val scope: ProducerScope<List<Account>>
) : FlowCollector<List<Account>> {
    override suspend fun emit(value: List<Account>) {
        // Sending suspends whenever the channel cannot take the list yet.
        scope.send(providers.flatMap { it.accounts.value })
    }
}
