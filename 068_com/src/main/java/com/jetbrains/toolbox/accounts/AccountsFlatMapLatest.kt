/*
 * Emits into this collector every account list that the per-provider jobs of collectAccounts send,
 * and returns once all those jobs have ended.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<Account>>.flatMapAccounts(
    providers: List<AccountProvider<out Account>>,
    accountManager: com.jetbrains.toolbox.accounts.AccountManagerImpl,
) {
    val accountsFlow: Flow<List<Account>> = channelFlow { collectAccounts(providers, accountManager) }
    emitAll(accountsFlow)
}
