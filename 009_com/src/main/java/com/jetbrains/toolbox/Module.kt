/*
 * Declares the Koin dependency graph for the application core: each single block registers one
 * shared instance per type, built when first requested, and get() resolves constructor arguments
 * by type or by a named qualifier such as "log", "settings" or "userId". Two private modules hold
 * part of the definitions and coreModule pulls both in with includes, so loading coreModule alone
 * registers everything. Several bindings are aliases that return an already registered
 * implementation, so lookups by interface and by implementation share one object. Platform
 * differences are settled at resolution time by switching on the OS type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import java.io.File
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val lazyCoreModule = module {
    single<SettingsManagerImpl> {
        SettingsManagerImpl(get(named("settings")), get(), get(), get())
    }

    single<StorageManagerImpl> {
        StorageManagerImpl(get(named("storage")), false, false, get())
    }

    // The interface binding hands back the StorageManagerImpl singleton rather than building a
    // second one, so code asking for either type sees the same storage state.
    single<StorageManager> {
        get<StorageManagerImpl>()
    }

    single<SettingsManager> {
        get<SettingsManagerImpl>()
    }

//region Feed
    single<LinkUpdater> {
        // All ten arguments are resolved by the parameter types the constructor declares, so
        // reordering or adding constructor parameters changes which bindings are looked up here.
        LinkUpdater(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
        )
    }

    // The first argument is the String registered under "userId" in coreModule, so that binding
    // must be available whenever this provider is first built.
    single<FeedLocationProvider> {
        FeedLocationProvider(
            get(named("userId")),
            get(),
            get(),
            get(),
            get(),
        )
    }
//endregion


    single<SignatureManager> {
        SignatureManager()
    }

    single<ProgressManager> {
        ProgressManager()
    }

    single<Notifications> {
        // The platform comes from an injected OS.Type binding here, while the job scheduler below
        // reads OS.type directly; the when covers every platform value, so no fallback branch is
        // written.
        when (get<OS.Type>()) {
            OS.Type.Linux -> NotificationsLinux(get())
            OS.Type.Windows -> NotificationsWindows(get())
            OS.Type.Mac -> NotificationsMac(get())
        }
    }

    single<IntellijPreferenceManager> {
        IntellijPreferenceManager()
    }

    single<JetBrainsAnalytics> {
        // The statistics directory is created before the analytics object is built, and both log
        // file paths are made canonical so they are absolute.
        val statisticsLocation = File(StandardPaths.appLocalDataLocation, "statistics")
        statisticsLocation.mkdirs()
        val EVENT_LOG_RELATIVE_PATH = "events.log"
        val SENT_EVENT_LOG_RELATIVE_PATH = "sent-events.log"

        JetBrainsAnalyticsImpl(
            deviceId = deviceId(),
            eventLogPath = (statisticsLocation / EVENT_LOG_RELATIVE_PATH).canonicalPath,
            sentEventLogPath = (statisticsLocation / SENT_EVENT_LOG_RELATIVE_PATH).canonicalPath,
            progressManager = get(),
            settingsManager = get(),
            downloadManager = get(),
            storageManager = get(),
            null,
            crypto = get(),
            context = get(),
        )
    }

    // Statistics lookups resolve to the analytics singleton, so both types refer to one instance
    // and one pair of event logs.
    single<StatisticsManager> {
        get<JetBrainsAnalytics>()
    }

    single<OSIntegrationManager> {
        OSIntegrationManagerImpl.create(get(), get(named("log")))
    }

    single<ChannelSettingsManager> {
        ChannelSettingsManager()
    }

    single<EndUserAgreementManager> {
        EndUserAgreementManagerImpl(get())
    }

    single<ApplicationDiskUsageImpl> {
        ApplicationDiskUsageImpl(get(), get(), get(), get())
    }

    single<ServiceManager> {
        // getAll() collects every registered instance of the type the first constructor parameter
        // expects, so all matching definitions must be loaded before this manager is first
        // requested.
        ServiceManagerImpl(getAll(), get(), get(), get(), get())
    }

    single<OnboardingManager> {
        OnboardingManagerImpl(get())
    }

}

private val eagerCoreModule = module {
    single<SettingsTransformer> {
        SettingsTransformer(get(), get(), get())
    }

    single<JobScheduler> {
        when (OS.type) {
            OS.Type.Mac -> MacJobScheduler(get())
            OS.Type.Windows -> WindowsJobScheduler(get())
            // Linux gets a shared object that needs no dependencies.
            OS.Type.Linux -> NoOpJobScheduler
        }
    }
}

/**
 * Loading this module alone is enough, because includes merges the definitions of both private
 * modules into it.
 */
val coreModule = module {

    includes(lazyCoreModule)

    includes(eagerCoreModule)

    single<UIGlobalState> {
        UIGlobalState()
    }

    single<Exit> {
        Exit(get())
    }

    single<Localization> {
        // The locale is read once, when the Localization singleton is created, and dynamic
        // translations are processed before the instance is returned to any caller.
        Localization(get<SettingsManager>().locale, MainPresenterBase.missingTranslations).also {
            it.processDynamicTranslations()
        }
    }


    single<DesktopEntry> {
        when (OS.type) {
            OS.Type.Linux -> DesktopEntryLinux(get(), get(), get(), get(), get(), get(named("log")))
            else -> object : DesktopEntry {
                override suspend fun install() {}

                override suspend fun uninstall() {}
            }
        }
    }

    // Loads the stored value without decryption and passes it through krobS; when nothing is
    // stored, load returns null and the binding becomes an empty string.
    single<String>(named("userId")) {
        get<StorageManager>()
            .load(encrypt = false)?.krobS(get()) ?: ""
    }

    single<EuaConfig> {
        EuaConfig()
    }

    single<EnvironmentRequirements> {
        get()
    }

    single<Keyboard> {
        get()
    }

    single<IPCHandler> {
        IPCHandlerImpl(get(), get(named("log")), get())
    }

    single<InstallationService> {
        InstallationServiceImpl(get(), get(), get())
    }

    single<ManagerEnvironment> {
        // The update checker and the runtime settings manager are not registered on their own; the
        // same instances go to both RemoteApplications and ManagerEnvironmentImpl, so they share
        // state only through this environment.
        val updateChecker = UpdateChecker(
            get<SettingsManager>().updateFeed,
            isAutomatedTestsModeEnabled,
            context = get(),
            crypto = get(),
            get(),
            get(named("sharedScope")),
            get(),
            get(),
            toolboxVersion,
        )
        val javaRuntimeSettingsManager = JavaRuntimeSettingsManager(get(), toolboxVersion)

        val remoteApps = RemoteApplications(
            remoteServiceUrl = get<SettingsManager>().updateFeed,
            isTestMode = isAutomatedTestsModeEnabled,
            downloadManager = get(),
            britva = get(),
            cryptoManager = get(),
            updateChecker = updateChecker,
            javaRuntimeManager = javaRuntimeSettingsManager,
            serviceHandler = getOrNull(),
            toolboxVersion = toolboxVersion,
            licenseSettingsFilePath = calculateLicenseSettingsFilePath()
        )

        ManagerEnvironmentImpl(
            environmentRequirements = get(),
            updateChecker = updateChecker,
            javaRuntimeSettingsManager = javaRuntimeSettingsManager,
            diskUsage = get(),

            remoteApps = remoteApps,
            serviceManager = get(),
            settingsManager = get(),
            settingsTransformer = get(),
            stateController = get(),
            earlyAccess = get(),
            feedLocationProvider = get(),
        )
    }

    single<SettingsView> {
        get<SettingsViewModel>()
    }


    single<NotificationsPresenter> {
        // The notifications directory is taken from the parsed command line when the presenter is
        // first created.
        NotificationsPresenterImpl(get(), get<CommandLine>().notificationsDir, get(), get())
    }

    single<DesktopApp> {
        // Most arguments are positional and resolved by parameter type, so their order must match
        // the constructor; the trailing getOrNull passes null when that optional dependency is
        // absent.
        DesktopApp(
            get(), get(), get(), get(), get(),
            get(), get(), get(), get(),
            get(named("log")), get(), get(),
            get(named("COMPONENT_SCOPE")), get(), get(), get(), get(),
            get(named("UI")),
            localizationManager = get(),
            get<CommandLine>().onboardingShowBackgroundForDebug,
            get<CommandLine>().isEarlyAccessOnboardingShown,
            get(named("projectProvidersScope")), getOrNull()
        )
    }
}
