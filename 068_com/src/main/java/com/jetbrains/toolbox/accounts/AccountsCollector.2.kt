package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

// For every provider, starts one job that feeds its accounts into the channel and one that tracks its state.
internal suspend fun ProducerScope<List<Account>>.collectAccounts(
    providers: List<AccountProvider<out Account>>,
    accountManager: com.jetbrains.toolbox.accounts.AccountManagerImpl,
) {
    for (provider in providers) {
        launch { providerAccountsTask(provider, providers, this@collectAccounts) }
        launch { providerStateTask(provider, accountManager) }
    }
}
