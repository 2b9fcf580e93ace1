/*
 * Registers the settings layer's singletons with Koin, resolving file paths by name qualifiers and
 * other dependencies by type from the container.
 */
package com.jetbrains.toolbox.settings

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val settingsModule = module {
    single<SettingsStorage> {
        SettingsStorage(
            filePath = get(named("settings")),
            filesystem = get()
        )
    }

    // Also exposed under SettingsManager, so lookups by either type get the same instance.
    single<SettingsManagerImpl> {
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

    // getAll injects every definition of the required type from the loaded modules, so new
    // contributors are picked up without changing this module.
    single<LockedSettingsProvider> {
        LockedSettingsProviderImpl(
            lockedSettingsContributors = getAll()
        )
    }

    single<ApplicationStateManager> {
        ApplicationStateManagerImpl(
            stateFile = get(named("applicationState")),
            fileSystem = get(),
            coroutineScope = get()
        )
    }

    single<AggregatedFeatureToggles> {
        AggregatedFeatureToggles(sources = getAll())
    }
}
