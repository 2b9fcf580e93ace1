/*
 * Registers Koin singletons for settings, storage and locked settings, where the settings manager
 * consumes the storage manager and the locked provider merges every registered
 * LockedSettingsContributor.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.manager.Keychain
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val settingsModule = module {
    // Takes the Path qualified as "settings", which is separate from the "storage" Path given to
    // the storage manager.
    single { SettingsManagerImpl(get<Path>(named("settings")), get<StorageManager>(), get<Keychain>(), get<FileSystem>(), get<CoroutineScope>()) } bind SettingsManager::class

    // Storage
    single { StorageManagerImpl(get<Path>(named("storage")), false, false, get<FileSystem>(), get<CoroutineScope>()) } bind StorageManager::class

    // Locked
    single<LockedSettingsProvider> { LockedSettingsProviderImpl(getAll<LockedSettingsContributor>()) }
}
