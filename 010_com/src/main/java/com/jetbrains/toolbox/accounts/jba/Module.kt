/*
 * Declares Koin singletons for JetBrains account support: a config object and a provider that Koin
 * builds from container dependencies, including that config.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import org.koin.dsl.binds
import org.koin.dsl.module

val accountsJbaModule = module {

    // Because this is single, the provider below receives this same config instance.
    single {
        JetBrainsAccountConfig(
            settingsManager = get(),
            downloadManager = get()
        )
    }

    // binds makes lookups by either interface type return this one provider instance.
    single {
        JetBrainsAccountProviderImpl(
            intellijPreferenceManager = get(),
            jetBrainsAccountConfig = get(),
            settingsManager = get(),
            keychain = get(),
            downloadManager = get(),
            clock = get(),
            clientProvider = get(),
            serviceScope = get(),
        )
    }.binds(arrayOf(JetBrainsAccountProvider::class, AccountProvider::class))
}
