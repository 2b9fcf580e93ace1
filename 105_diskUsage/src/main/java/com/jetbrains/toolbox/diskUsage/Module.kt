/*
 * Registers the disk-usage feature in a Koin module: a free-space probe, a leftover IDE directory
 * provider, a disk-usage manager and a background notifier. The manager reads the
 * leftover-directory provider, and the notifier reads the manager, the probe and the settings.
 * Koin creates each single lazily, on first request.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.SettingsManager
import java.nio.file.Path
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.koin.dsl.module

// A numeric system property replaces the real free-space check with a fixed value.
private val diskSpaceProbe: DiskSpaceProbe =
    System.getProperty("toolbox.diskUsage.availableSpaceOverride")
        ?.toLongOrNull()
        ?.let { overrideSpace ->
            object : DiskSpaceProbe {
                // Every cache location reports the same overridden byte count.
                override suspend fun availableSpaceFor(cacheLocation: Path): Long = overrideSpace
            }
        }
        ?: DefaultDiskSpaceProbe

val diskUsageModule = module {
    // The probe is chosen once, when this file's top-level values are initialized, so setting the
    // property later has no effect.
    single<DiskSpaceProbe> { diskSpaceProbe }

    single<LeftoverIDEDirectoryProvider> {
        LeftoverIDEDirectoryProviderImpl(
            availableToolsFacade = get(),
            toolManager = get(),
            fileSystem = get(),
            settings = get<SettingsManager>().settings,
            clock = get(),
            wellKnownPaths = get(),
        )
    }

    single<DiskUsageManager> {
        // Disk-usage results persist in disk_usage.json, with an empty DiskUsage as the initial
        // value.
        val cacheManager = get<CacheManagerFactory>().create(file = "disk_usage.json", serializer = DiskUsage.serializer(), initialValue = DiskUsage())
        DiskUsageManagerImpl(
            fileSystem = get(),
            downloadManager = get(),
            leftoverIDEDirectoryProvider = get(),
            toolManager = get(),
            diskUsageCache = cacheManager,
            scope = get(),
        )
    }

    worker("diskUsageNotifier") {
        val notificationStateCache = get<CacheManagerFactory>().create(
            file = "disk_usage_notification.json",
            serializer = DiskUsageNotificationState.serializer(),
            initialValue = DiskUsageNotificationState(),
        )
        val clock = get<Clock>()

        launch {
            // Passing the launched coroutine as scope ties the notifier's child work to this
            // worker's lifetime.
            diskUsageNotifier(
                diskUsageManager = get(),
                settingsManager = get(),
                notificationStateCache = notificationStateCache,
                clock = clock,
                cacheLocationPath = StandardPaths.toolboxCacheLocation.toNioPath(),
                diskSpaceProbe = get(),
                uiGlobalState = get(),
                scope = this,
                toolManager = get(),
                fileSystem = get(),
            )
        }
    }
}
