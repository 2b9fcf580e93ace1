/*
 * Registers the Koin singletons for the core service graph: platform helpers,
 * internationalization, analytics, service generators, tool managers, and the per-channel state
 * workers gathered into one ChannelStateWorkers object. By default each single is built the first
 * time Koin resolves it, and each unnamed get() is matched by the type of the constructor
 * parameter it fills. The state workers take their first argument from the parameters supplied at
 * resolution (it[0]) and everything else from the container, and each is also bound to
 * ChannelStateWorker. Loading lazyCoreModule loads the file-watcher module and the private
 * OS-integration module too, through includes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.services.SpaceInstanceVerifier
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.bind
import org.koin.dsl.module
import kotlinx.serialization.modules.SerializersModule

/**
 * Kept private, so it is reachable only through the includes call in lazyCoreModule below.
 */
private val osIntegrationManagerModule = module {
    single { OsIntegrationManager(get()) }
}

val lazyCoreModule = module {
    // Including these modules registers their definitions whenever lazyCoreModule is loaded, so
    // OsIntegrationManager and whatever fileWatcherModule declares can satisfy get() calls in this
    // module.
    includes(fileWatcherModule, osIntegrationManagerModule)

    single { ExitTrigger() }
    // One I18nManagerImpl instance answers requests for I18nManagerImpl, I18n and I18nManager, so
    // all three types share one object and its state.
    single { I18nManagerImpl(get(), get()) } binds arrayOf(I18n::class, I18nManager::class)
    single { BackgroundTaskScheduler(get()) }
    single { RemoteOs(get()) }
    single {
        // Named arguments tie each resolved type to a parameter by name. The positional get()
        // calls elsewhere depend on parameter order instead, so reordering a constructor's
        // parameters means updating those calls too.
        SignatureManager(
            networkService = get(),
            wellKnownPaths = get()
        )
    }
    single { Notifications(get()) }
    // Other definitions need WellKnownPaths even though it is declared here after them. This works
    // because Koin resolves dependencies when an instance is first created, not when the module is
    // declared, so definition order inside a module does not matter.
    single { WellKnownPaths(get()) }

    single {
        IntellijPreferenceManager(
            get(),
            get()
        )
    }

    // Registered under the qualifier "default". The qualifier is part of the lookup key, so an
    // unqualified get<FusAssistantProvider>() will not find it; consumers must pass
    // named("default"), as JetBrainsAnalytics does below.
    single(named("default")) {
        FusAssistantProvider(
            wellKnownPaths = get(),
            disableManager = get(),
            preferencesDelegate = get(),
            brandResourceURL = get(),
            appInfo = get(),
            jsonService = get(),
            fileUtils = get(),
            networkService = get()
        )
    }

    single {
        JetBrainsAnalytics(
            wellKnownPaths = get(),
            httpClient = get(),
            fusAssistantProvider = get(named("default")),
            preferences = get()
        )
    }

    // StatisticsManagerImpl receives a one-element list holding the JetBrainsAnalytics singleton.
    // The bind makes requests for StatisticsManager return this same instance.
    single { StatisticsManagerImpl(listOf(get<JetBrainsAnalytics>()), get()) } bind StatisticsManager::class
    single { EndUserAgreementManager(get(), get(), get()) }

    single {
        ServiceManager(
            get(),
            get()
        )
    }

    single { ExeIconProvider(get()) }

    single {
        ApplicationsRefresher(
            get(),
            get(),
            get(),
            get()
        )
    }

    single { CacheManagerFactory(get(), get(), get()) }
    single { FileUtils(get()) }
    // The single is typed as UIGlobalStateManager, and binds adds UIGlobalState and
    // UIWindowManager. All three types therefore resolve to one UIGlobalStateManagerImpl.
    single<UIGlobalStateManager> { UIGlobalStateManagerImpl(get(), get(), get(), get()) } binds
            arrayOf(UIGlobalState::class, UIWindowManager::class)

    single { HostResolver(get(), get(), get(), get()) }
    single { SpaceInstanceVerifier(get(), get(), get()) }
    // Both this definition and DataloreServiceGeneratorImpl below are bound to ServiceGenerator,
    // so getAll<ServiceGenerator>() yields both. Each can still be resolved by its own class.
    single { SpaceServiceGenerator(get(), get(), get(), get()) } bind ServiceGenerator::class
    single {
        DataloreServiceGeneratorImpl(
            get(),
            get(),
            get(),
            get()
        )
    } bind ServiceGenerator::class

    // An empty SerializersModule stored under the qualifier "channelSerializers". Code must ask
    // with named("channelSerializers") to receive it.
    single(named("channelSerializers")) { SerializersModule { } }
    // Ten positional dependencies are resolved by type, in the order of ToolInstanceHelper's
    // constructor parameters.
    single { ToolInstanceHelper(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }

    // it[0] is the first value passed through parametersOf when this worker is resolved. Because
    // the definition is a single, only the first resolution builds the instance, so only that
    // resolution's parameters are used and parameters given on later resolutions are ignored.
    single {
        IdleStateWorker(
            it[0],
            get(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    single {
        RefreshStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    // The named argument shows that it[0] fills channelScope. The other seven dependencies come
    // from the container by type.
    single {
        DownloadStateWorker(
            httpClient = get(),
            wellKnownPaths = get(),
            channelScope = it[0],
            feedDeserializer = get(),
            defaultChannelStateWorkerV2 = get(),
            channelSettingsDeserializer = get(),
            toolboxVersionUpdateResolver = get(),
            preferencesDelegate = get()
        )
    } bind ChannelStateWorker::class

    single {
        PatchDownloadStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        VerificationStateWorker(
            hashSumVerification = get(),
            certificateResolver = get(),
            wellKnownPaths = get(),
            fileUtils = get(),
            channelScope = it[0],
            defaultChannelStateWorkerV2 = get()
        )
    } bind ChannelStateWorker::class

    single {
        PatchVerificationStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        BackupVerificationStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        UnpackStateWorker(
            fileUtils = get(),
            wellKnownPaths = get(),
            channelScope = it[0],
            defaultChannelStateWorkerV2 = get(),
            channelSettingsDeserializer = get()
        )
    } bind ChannelStateWorker::class

    single {
        PatchingStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    // InstallingStateWorker resolves the unpack and verification worker singletons. It therefore
    // shares those same instances with ChannelStateWorkers rather than holding its own copies.
    single {
        InstallingStateWorker(
            wellKnownPaths = get(),
            channelScope = it[0],
            unpackStateWorker = get(),
            verificationStateWorker = get(),
            defaultChannelStateWorkerV2 = get()
        )
    } bind ChannelStateWorker::class

    single {
        SelfUpdateStateWorker(
            channelScope = it[0],
            defaultChannelStateWorkerV2 = get(),
            toolboxVersionUpdateResolver = get(),
            preferencesDelegate = get()
        )
    } bind ChannelStateWorker::class

    single {
        ConfiguringAfterInstallStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        ConfiguringAfterUpdateStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        UpdatePendingStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        RefreshingPendingUpdateStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        CancellingPendingUpdateStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        ApplyingConfiguratorStateWorker(
            it[0],
            get(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    // A positional argument is mixed with named ones here. Kotlin accepts this because the
    // positional argument comes first and matches the first constructor parameter.
    single {
        ResettingSettingsStateWorker(
            it[0],
            fileUtils = get(),
            wellKnownPaths = get()
        )
    } bind ChannelStateWorker::class

    // UpdateFailedStateWorker takes the channel parameter plus four container-resolved
    // dependencies, all positional.
    single {
        UpdateFailedStateWorker(
            it[0],
            get(),
            get(),
            get(),
            get()
        )
    } bind ChannelStateWorker::class

    single {
        UninstallStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    single {
        ConfigurationPendingStateWorker(
            it[0],
            get()
        )
    } bind ChannelStateWorker::class

    // Collects all 21 worker definitions above by concrete type into one object. Because each
    // worker is a single, these are the same instances returned anywhere else in this container.
    single {
        ChannelStateWorkers(
            idleStateWorker = get(),
            uninstallStateWorker = get(),
            downloadStateWorker = get(),
            verificationStateWorker = get(),
            installingStateWorker = get(),
            unpackStateWorker = get(),
            resettingSettingsStateWorker = get(),
            configurationPendingStateWorker = get(),
            applyingConfiguratorStateWorker = get(),
            updateFailedStateWorker = get(),
            configuringAfterUpdateStateWorker = get(),
            selfUpdateStateWorker = get(),
            refreshingPendingUpdateStateWorker = get(),
            refreshStateWorker = get(),
            cancellingPendingUpdateStateWorker = get(),
            updatePendingStateWorker = get(),
            configuringAfterInstallStateWorker = get(),
            patchDownloadStateWorker = get(),
            patchVerificationStateWorker = get(),
            patchingStateWorker = get(),
            backupVerificationStateWorker = get()
        )
    }
    single { SystemInfoProvider(get()) }
    single { ChangeOptionsCalculator(get()) }
    single { ToolManager(get()) }
    single { AppRestartInhibitor() }
    // ToolManagerProvider takes twelve container-resolved dependencies positionally. Adding or
    // reordering its constructor parameters requires the same change here.
    single {
        ToolManagerProvider(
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
            get(),
            get()
        )
    }
    // ToolCleanupManager gets five dependencies by type, in constructor order.
    single { ToolCleanupManager(get(), get(), get(), get(), get()) }
    // One ToolboxVersionUpdateDialogManager is also bound to ToolboxVersionUpdateDialogPresenter
    // and ToolboxVersionUpdateDialogProvider, so both interfaces resolve to the same instance.
    single { ToolboxVersionUpdateDialogManager(get(), get()) } binds
            arrayOf(
                ToolboxVersionUpdateDialogPresenter::class,
                ToolboxVersionUpdateDialogProvider::class
            )
    // InstallCommandFactory and InstallCommandHandlers below each take a single container-resolved
    // dependency.
    single { InstallCommandFactory(get()) }
    single { InstallCommandHandlers(get()) }
}
