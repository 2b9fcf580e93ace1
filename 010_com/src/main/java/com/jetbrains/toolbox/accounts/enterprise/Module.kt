/*
 * Registers one shared enterprise account provider with Koin and exposes that same instance under
 * both account interfaces.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsEnterpriseModule = module {
    single {
        // Each get() is resolved by parameter type, so every dependency must be defined in some
        // loaded module.
        ToolboxEnterpriseAccountProviderImpl(
            downloadManager = get(),
            keychain = get(),
            clock = get(),
            enterpriseConfigManager = get(),
            clientProvider = get(),
            coroutineScope = get()
        )
    }.binds(arrayOf(
        ToolboxEnterpriseAccountProvider::class,
        AccountProvider::class
    ))
}
