/*
 * Koin module that registers two disk-usage singletons, each bound to its interface. The manager
 * gets the leftover-directory provider through that interface binding, so Koin creates the
 * provider first.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import org.koin.dsl.bind
import org.koin.dsl.module

val diskUsageModule = module {
    single {
        LeftoverIDEDirectoryProviderImpl(
            get<AvailableToolsFacade>(),
            get<ToolManager>(),
            get<FileSystem>(),
            get<SettingsManager>().settings,
            get<Clock>(),
        )
    } bind LeftoverIDEDirectoryProvider::class
    single {
        // The cache is stored in disk_usage.json using the DiskUsage serializer, with a
        // default-constructed DiskUsage() as the third argument.
        val cacheManager = get<CacheManagerFactory>().create("disk_usage.json", DiskUsage.serializer(), DiskUsage())
        DiskUsageManagerImpl(
            get<FileSystem>(),
            get<DownloadManager>(),
            get<LeftoverIDEDirectoryProvider>(),
            get<ToolManager>(),
            cacheManager,
            get<CoroutineScope>(),
        )
    } bind DiskUsageManager::class
}
