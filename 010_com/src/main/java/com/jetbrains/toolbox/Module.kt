/*
 * Koin dependency-injection definitions that wire the core services as singletons, each built on
 * first request by pulling its collaborators from the container with get(). Platform-specific
 * implementations (notifications, remote OS, OS integration) are chosen in `when` branches.
 * Analytics and statistics sit on top of the settings, download, storage, project and
 * OS-integration managers. The empty eager module and both gateway variants reduce to the same
 * lazy definitions through includes().
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManager

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val lazyCoreModule = module {
    // Binding to ExitTrigger makes the later get<ExitTrigger>() in the statistics definition
    // resolve to this same ExitTriggerImpl instance.
    single<ExitTriggerImpl> { ExitTriggerImpl(get()) } bind ExitTrigger::class

    single<I18nManagerImpl> { I18nManagerImpl(settingsManager = get(), scopeToNotifyOnLanguageChange = get()) } bind I18nManager::class

    // Registered only under its own type, so callers must ask for BackgroundTaskScheduler itself,
    // not an interface.
    single<BackgroundTaskScheduler> { BackgroundTaskScheduler(downloader = get(), scope = get()) }

    // The `when` is an expression, so it must cover every OS.Type value; adding one fails
    // compilation here until a branch is added.
    single<RemoteOs> {
        when (get<com.jetbrains.toolbox.common.platform.OS.Type>()) {
            com.jetbrains.toolbox.common.platform.OS.Type.Windows -> RemoteOs.Windows
            com.jetbrains.toolbox.common.platform.OS.Type.Mac -> RemoteOs.MacOs
            com.jetbrains.toolbox.common.platform.OS.Type.Linux -> RemoteOs.Linux
        }
    }

    single<SignatureManager> { SignatureManager() }

    // Follows the injected OS.Type, so a container configured with another type gets that
    // platform's notifications regardless of the host.
    single<Notifications> {
        when (get<com.jetbrains.toolbox.common.platform.OS.Type>()) {
            com.jetbrains.toolbox.common.platform.OS.Type.Windows -> NotificationsWindows(get())
            com.jetbrains.toolbox.common.platform.OS.Type.Mac -> NotificationsMac(get())
            com.jetbrains.toolbox.common.platform.OS.Type.Linux -> NotificationsLinux(get())
        }
    }

    // Every WellKnownPaths request returns the StandardPaths object, which the analytics
    // definition uses to locate its files.
    single<WellKnownPaths> { StandardPaths }

    single<IntellijPreferenceManager> { IntellijPreferenceManager() }

    // Both logs live in a "statistics" folder under toolboxDataLocation, for example
    // <data>/statistics/events.log and <data>/statistics/sent-events.log. deviceId() runs once,
    // when this singleton is first resolved. eventLogger is passed as null.
    single<JetBrainsAnalytics> {
        val statisticsLocation: Path = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
        val s = deviceId()
        val path = statisticsLocation.resolve("events.log")
        val path1 = statisticsLocation.resolve("sent-events.log")
        val manager = get<SettingsManager>()
        val manager1 = get<DownloadManager>()
        val manager2 = get<StorageManager>()
        val manager3 = get<ThemeManager>()
        val keychain = get<Keychain>()
        val system = get<FileSystem>()
        JetBrainsAnalyticsImpl(
            deviceId = s,
            statisticsFile = path,
            sentFile = path1,
            settingsManager = manager,
            downloadManager = manager1,
            storageManager = manager2,
            themeManager = manager3,
            eventLogger = null,
            keychain = keychain,
            fileSystem = system,
            scopeToNotifyOnChange = get<CoroutineScope>()
        )
    }

    // Resolving this pulls in JetBrainsAnalytics and OSIntegrationManager, constructing them on
    // the spot if they have not been built yet. The bind exposes the instance as StatisticsManager
    // too.
    single<StatisticsManagerImpl> {
        val manager = get<OSIntegrationManager>()
        val manager1 = get<SettingsManager>()
        val manager2 = get<DiskUsageManager>()
        val manager3 = get<ProjectManager>()
        val analytics = get<JetBrainsAnalytics>()
        val trigger = get<ExitTrigger>()
        StatisticsManagerImpl(
            osIntegrationManager = manager,
            settingsManager = manager1,
            diskUsageManager = manager2,
            projectManager = manager3,
            jetBrainsAnalytics = analytics,
            applicationExitTrigger = trigger,
            scopeToNotifyOnChange = get<CoroutineScope>()
        )
    } bind StatisticsManager::class

    single<OSIntegrationManager> {
        // The log path is looked up by the "log" qualifier, so a Path registered with that name
        // must exist, or resolution fails.
        val logFile = get<Path>(named("log"))
        // Chosen by the OS actually running, not by the injected OS type
        val type = com.jetbrains.toolbox.common.platform.OS.type
        when (type) {
            com.jetbrains.toolbox.common.platform.OS.Type.Windows -> {
                val system = get<FileSystem>()
                val line = get<CommandLine>()
                OSIntegrationManagerWindows(
                    fileSystem = system,
                    commandLine = line,
                    coroutineScope = get<CoroutineScope>(),
                    logFile = logFile
                )
            }
            // Beyond the Windows dependencies, Mac also needs ShellEnvironment and ProcessRunner
            // registered.
            com.jetbrains.toolbox.common.platform.OS.Type.Mac -> {
                val system = get<FileSystem>()
                val line = get<CommandLine>()
                val coroutineScope = get<CoroutineScope>()
                val environment = get<ShellEnvironment>()
                OSIntegrationManagerMac(
                    fileSystem = system,
                    commandLine = line,
                    coroutineScope = coroutineScope,
                    logFile = logFile,
                    shellEnvironment = environment,
                    processRunner = get<ProcessRunner>()
                )
            }
            // Linux additionally needs a DotDesktopAccessor and a function registered under the
            // "updateIconCache" qualifier.
            com.jetbrains.toolbox.common.platform.OS.Type.Linux -> {
                val system = get<FileSystem>()
                val line = get<CommandLine>()
                val coroutineScope = get<CoroutineScope>()
                val environment = get<ShellEnvironment>()
                val accessor = get<DotDesktopAccessor>()
                OSIntegrationManagerLinux(
                    fileSystem = system,
                    commandLine = line,
                    coroutineScope = coroutineScope,
                    logFile = logFile,
                    shellEnvironment = environment,
                    dotDesktopAccessor = accessor,
                    updateIconCache = get<() -> Any?>(named("updateIconCache"))
                )
            }
        }
    }
}

/**
 * Declares no definitions, so including it adds nothing to the container.
 */
private val eagerCoreModule = module {
}

/**
 * Public entry point that merges the lazy and eager definitions into one module.
 */
val coreModule = module {
    includes(lazyCoreModule, eagerCoreModule)
}

/**
 * Includes only coreModule, so it registers exactly the same definitions as
 * coreModuleWithoutGatewayIntegration.
 */
private val coreModuleWithGatewayIntegration = module {
    includes(coreModule)
}

/**
 * Public variant that, like the private gateway module above, adds nothing beyond coreModule.
 */
val coreModuleWithoutGatewayIntegration = module {
    includes(coreModule)
}
