/*
 * Registers the settings singletons in a Koin module, each resolving its constructor arguments
 * from the graph; the named "settings" and "storage" qualifiers choose which of several same-typed
 * bindings each storage class receives.
 */
package com.jetbrains.toolbox.settings

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val settingsModule = module {
    single {
        SettingsStorage(
            get(named("settings")),
            get()
        )
    }

    single {
        SettingsManagerImpl(
            get(),
            get(),
            get(),
            get()
        )
    } bind SettingsManager::class

    single<StorageManager> {
        StorageManagerImpl(
            get(named("storage")),
            false,
            false,
            get(),
            get()
        )
    }

    // getAll collects every registered LockedSettingsContributor, so an empty list is possible and
    // yields no locked settings.
    single<LockedSettingsProvider> { LockedSettingsProviderImpl(getAll<LockedSettingsContributor>()) }
}
