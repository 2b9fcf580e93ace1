/*
 * Registers Koin dependency definitions for the app, choosing a Windows, Linux or Mac
 * implementation for OS integration, notifications, the filesystem and the remote OS value. The OS
 * integration manager sits in its own public module, while the other services are split across two
 * private modules that coreModule combines. Backup OS integration and connector installation
 * services are registered under qualifiers, so they can live alongside the unqualified
 * OSIntegrationManager. Each bare get() is resolved by type from the loaded graph, so every
 * constructor parameter type needs a definition in some loaded module.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManager
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * All the functions to setup OS specific functionality
 */
val osIntegrationManagerModule = module {
    single<OSIntegrationManager> {
        val logFile = get<Path>(named("log"))

        // The when is the lambda's result, so it must cover every OS.Type value; a new platform
        // will not compile until it gets a branch here.
        when (OS.type) {
            OS.Type.Windows -> OSIntegrationManagerWindows(
                get(),
                get(),
                get(),
                logFile,
                get()
            )

            // Only Linux takes the extra dependency registered under the "updateIconCache"
            // qualifier.
            OS.Type.Linux -> OSIntegrationManagerLinux(
                get(),
                get(),
                get(),
                logFile,
                get(),
                get(),
                get(named("updateIconCache"))
            )

            OS.Type.Mac -> OSIntegrationManagerMac(
                get(),
                get(),
                get(),
                logFile,
                get(),
                get()
            )
        }
    }
}

/**
 * Core services that are created on first use
 */
private val lazyCoreModule = module {
    single<ExitTrigger> { ExitTriggerImpl(get()) }

    single { I18nManagerImpl(get(), get()) }

    single<BackgroundTaskScheduler> {
        BackgroundTaskSchedulerImpl(get(), get())
    }

    single {
        // The OS type comes from the container rather than OS.type, so a test graph can supply
        // another platform; for example, Mac resolves to RemoteOs.MacOs.
        when (get<OS.Type>()) {
            OS.Type.Windows -> RemoteOs.Windows
            OS.Type.Linux -> RemoteOs.Linux
            OS.Type.Mac -> RemoteOs.MacOs
        }
    }

    single { SignatureManager() }

    single<Notifications> {
        when (get<OS.Type>()) {
            OS.Type.Windows -> NotificationsWindows(get())
            OS.Type.Linux -> NotificationsLinux(get())
            OS.Type.Mac -> NotificationsMac(get())
        }
    }

    single<WellKnownPaths> {
        StandardPaths
    }

    single {
        IntellijPreferenceManager(get())
    }

    single<FusAssistantProvider> {
        FusAssistantProviderImpl(deviceId(), get())
    }

    // The statistics directory sits under the Toolbox data location, so a location D gives
    // D/statistics/events.log and D/statistics/sent-events.log.
    single<JetBrainsAnalytics> {
        val statisticsLocation = get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
        JetBrainsAnalyticsImpl(
            deviceId(),
            statisticsLocation.resolve("events.log"),
            statisticsLocation.resolve("sent-events.log"),
            get<SettingsManager>(),
            get(),
            get(),
            get(),
            eventLoggerAdditionalDataProvider = null,
            get(),
            get(),
            get(),
            get(),
            getAll<FusAssistantProvider>(),
            get()
        )
    }

    single {
        DocumentationProvider(get(), get())
    }
}

private val eagerCoreModule = module {
    single {
        val paths = StandardPaths
        when (get<OS.Type>()) {
            OS.Type.Windows -> FilesystemWindows()
            OS.Type.Linux -> FilesystemLinux()
            OS.Type.Mac -> FilesystemMac()
        }
    }

    single<DotDesktopAccessor> { DotDesktopAccessorLinux(get(), get()) }

    // The qualifier keeps this definition from clashing with the unqualified OSIntegrationManager
    // that osIntegrationManagerModule registers for the same type.
    single<OSIntegrationManager>(
        qualifier = named(QUALIFIER_BACKUP_OS_INTEGRATION)
    ) {
        // System.getProperty returns null when the property is unset, and that null is passed
        // through to the service unchanged.
        val version = System.getProperty(systemPropertyKeyOldToolboxVersion)
        val logFile = get<Path>(named(QUALIFIER_LOG_FILE))
        // Each platform passes its own extra dependency by name: Linux adds the desktop-file
        // accessor and icon provider, and Mac adds the process runner.
        when (OS.type) {
            OS.Type.Windows -> EarlyOSIntegrationService(
                fileSystem = get(),
                shell = get(),
                scope = get(),
                logFile = logFile,
                version = version,
            )

            OS.Type.Linux -> EarlyOSIntegrationService(
                fileSystem = get(),
                shell = get(),
                scope = get(),
                logFile = logFile,
                dotDesktopAccessorLinux = get(),
                applicationIconProvider = get(),
                version = version,
            )

            OS.Type.Mac -> EarlyOSIntegrationService(
                fileSystem = get(),
                shell = get(),
                scope = get(),
                logFile = logFile,
                processRunner = get(),
                version = version,
            )
        }
    }

    single(
        qualifier = named(QUALIFIER_BACKUP_CONNECTOR_INSTALLATION_SERVICE)
    ) {
        EarlyConnectorInstallationService(
            settingsManager = get(),
            wellKnownPaths = get(),
            osIntegrationManager = get(named(QUALIFIER_BACKUP_OS_INTEGRATION)),
            logFile = get(named(QUALIFIER_LOG_FILE)),
        )
    }
}

/**
 * Assemble all modules into one
 */
val coreModule = module {
    includes(lazyCoreModule)
    includes(eagerCoreModule)
}
