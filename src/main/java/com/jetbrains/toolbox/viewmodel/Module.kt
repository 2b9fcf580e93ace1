/*
 * Registers the Koin definitions that build the UI layer's view managers and view models from
 * domain services already in the container. View managers are `single` definitions, one shared
 * instance created on first request. View models are `factory` definitions, built anew on every
 * request. Several factories read runtime arguments that callers pass with `parametersOf`. The
 * `ToolboxAppViewManager` singleton is the typed entry point: each of its methods performs a fresh
 * container lookup, turning its arguments into parameters. Definitions resolve lazily, so
 * declaration order here does not matter, but every requested type and qualifier must exist in
 * some loaded module.
 */
package com.jetbrains.toolbox.viewmodel

import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.EnvironmentViewManagerFactoryImpl
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PluginViewManagerImpl
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusProvider
import com.jetbrains.toolbox.enterprise.EnterpriseServerReachabilityChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjects
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModelImpl
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.RemoteEnvironmentProjectsImpl
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncherImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.dsl.factoryOf
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val viewModelModule = module {
    // The `SettingsViewModel`, `SettingsViewModel.Terminal` and
    // `SettingsViewModel.Proxy.Transactional` lookups below have no definition in this block.
    // Those requests fail at resolution time unless this included module or another loaded module
    // supplies them.
    includes(settingsViewModelModule)

    // Domain managers -> View managers
    single<PluginViewManager> {
        // Each untyped `get()` is resolved by the constructor parameter's declared type, so every
        // argument needs exactly one matching definition in the container.
        PluginViewManagerImpl(
            pluginManager = get(),
            marketplacePluginsProvider = get(),
            coroutineScope = get()
        )
    }

    single<ProviderViewManager> {
        // `applicationCoroutineScope` takes the unqualified `CoroutineScope` definition, the same
        // one that the other `coroutineScope = get()` arguments in this module receive.
        ProviderViewManagerImpl(
            devEnvironmentManager = get(),
            pluginManager = get(),
            snackbarManager = get(),
            environmentVisibilityManager = get(),
            i18nManager = get(),
            settingsManager = get(),
            availableTools = get(),
            statisticsManager = get(),
            clock = get(),
            applicationCoroutineScope = get(),
        )
    }

    single<ProjectViewManager> {
        // This is the unqualified `ProjectViewManager`, so plain `get<ProjectViewManager>()`
        // returns this adapter rather than either qualified instance. Building it forces creation
        // of both the `local` and `remote` singletons.
        ProjectViewManagerAdapter(
            localProjectViewManager = get(named("local")),
            environmentProjectsViewManager = get(named("remote"))
        )
    }
    // Both qualified definitions call the same constructor with the same arguments: the
    // definition's scope plus both qualifiers. They stay separate singletons only because they are
    // registered under different names. Changing either qualifier string here must be mirrored in
    // the adapter's `named(...)` lookups above.
    single<ProjectViewManager>(named("local")) { ProjectViewManagerImpl(this, named("local"), named("remote")) }
    single<ProjectViewManager>(named("remote")) { ProjectViewManagerImpl(this, named("local"), named("remote")) }

    single<ToolViewManager> {
        // `dialogManager` is requested as the concrete `DialogManagerImpl`, matching the type it
        // is registered under at the end of this module. `i18nState` receives the `state` of the
        // `I18nManager` singleton, read once when this singleton is built, not the manager itself.
        ToolViewManagerImpl(
            toolManager = get(),
            toolStateManager = get(),
            toolProcessManager = get(),
            toolSettingsManager = get(),
            toolLaunchManager = get(),
            applicationsRefresher = get(),
            launchRestrictionManager = get(),
            osIntegrationManager = get(),
            snackbarManager = get(),
            environmentDescriptorManager = get(),
            licenseAgreementManager = get(),
            storageManager = get(),
            settingsManager = get(),
            dialogManager = get<DialogManagerImpl>(),
            uiGlobalState = get(),
            i18nState = get<I18nManager>().state,
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            enterpriseToolboxSettingsProvider = get<EnterpriseToolboxSettingsProvider>(),
            enterpriseAccountProvider = get<ToolboxEnterpriseAccountProvider>(),
            enterpriseToolInstaller = get<EnterpriseToolInstaller>(),
            popupWindows = get<PopupWindows>(),
            testWindowsProvider = get<TestWindowsProvider>(),
            discoveryService = get<DiscoveryService>(),
            stationClientProvider = get<StationServicesClientProvider>(),
            availableSubscriptionsProvider = get<AvailableSubscriptionsProvider>(),
            productLicenseProvider = get<ProductLicenseProvider>(),
            clock = get(),
            coroutineScope = get(),
            providerViewManager = get<ProviderViewManager>(),
            applicationInfoService = get<ApplicationInfoService>(),
            terminalSettingsFactory = { entry -> get<SettingsViewModel.Terminal> { parametersOf(entry) } },
        )
    }

    // Project launcher layer
    single<SafeProjectLauncher> {
        // Registered as a singleton, so one launcher is shared by every consumer.
        SafeProjectLauncherImpl(
            projectManager = get(),
            snackbarManager = get(),
            settingsManager = get(),
            toolStateAggregator = get(),
            i18n = get(),
            coroutineScope = get(),
        )
    }

    single<RemoteEnvironmentProjects> {
        // Receives the unqualified `ProjectViewManager`, meaning the adapter that merges local and
        // remote views, not the `remote` instance alone.
        RemoteEnvironmentProjectsImpl(
            projectViewManager = get<ProjectViewManager>(),
            environmentVisibilityManager = get(),
            coroutineScope = get(),
        )
    }

    // `factoryOf` with a constructor reference resolves every constructor parameter by type.
    // `bind` makes the instance reachable as `LeftoverIDEDirectoriesViewModel`, the type that
    // `leftoverIDEDirectories()` below asks for.
    factoryOf(::LocalLeftoverIDEDirectoriesViewModel) bind LeftoverIDEDirectoriesViewModel::class

    // `factory` produces a new instance per request, so each caller gets its own cleanup view
    // model with its own state.
    factory<FrontendToolCleanupViewModel> {
        FrontendToolCleanupViewModelImpl(
            toolManager = get(),
            statisticsManager = get(),
            fileSystem = get(),
            coroutineScope = get()
        )
    }

    // Registered only under its own class, so it must be requested as
    // `ThirdPartyLibrariesViewModel`.
    factoryOf(::ThirdPartyLibrariesViewModel)

    factory<SelfUpdateViewModel> {
        // Built fresh per request, like the other factories. Shared services such as
        // `restartInhibitor` still come from singletons.
        LocalSelfUpdateViewModel(
            toolManager = get(),
            settingsManager = get(),
            restartInhibitor = get(),
            availableTools = get(),
            notificationManager = get(),
            osIntegrationManager = get(),
            coroutineScope = get()
        )
    }

    // ViewModels
    factory<MainMenuViewModel> {
        MainMenuViewModelImpl(
            applicationsUpdater = get(),
            devEnvironmentManager = get(),
        )
    }

    factory<ToolboxVersionUpdateDialogViewModel> {
        // `i18n` gets the `I18nManager` state object rather than the manager, mirroring how
        // `ToolViewManagerImpl` is wired.
        ToolboxVersionUpdateDialogViewModel(
            toolManager = get(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            toolboxVersionUpdateDialogProvider = get<ToolboxVersionUpdateDialogProvider>(),
            i18n = get<I18nManager>().state,
            clock = get(),
            coroutineScope = get(),
        )
    }
    factory<EnterpriseLicenseLimitDialogViewModel> {
        EnterpriseLicenseLimitDialogViewModel(
            windowManager = get<WindowManager>(),
            enterpriseLicenseLimitStatusProvider = get<EnterpriseLicenseLimitStatusProvider>(),
            coroutineScope = get()
        )
    }
    factory<JoinEnterpriseViewModel> {
        // `it` is the parameter holder filled by `joinEnterprise` below as (configUrl,
        // cwmConnectionAfter, uiCoroutineScope). `get { it }` forwards that whole holder to the
        // `SettingsViewModel` lookup. As a result, the settings definition sees the same three
        // values, including the UI scope that this definition does not read itself.
        JoinEnterpriseViewModel(
            configUrl = it.get<String>(),
            cwmConnectionAfter = it.get<Boolean>(),
            enterpriseInvitationManager = get<EnterpriseInvitationManager>(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            toolboxEnterpriseAccountProvider = get<ToolboxEnterpriseAccountProvider>(),
            settingsViewModel = get { it },
            urlHandler = get<UrlHandler>(),
            coroutineScope = get()
        )
    }

    factory<EndUserAgreementViewModel> {
        // Reads no parameters. The parameters that `OnboardingViewModel` forwards to it are
        // therefore ignored here.
        EndUserAgreementViewModelImpl(
            settingsManager = get(),
            endUserAgreementManager = get<EndUserAgreementManager>()
        )
    }
    factory<OnboardingViewModel> {
        // Parameters come from `onboarding(...)` as (coroutineScope, isEnterpriseBlockedScreen,
        // postOnboardingAction) and are read by type: `Boolean`, `CoroutineScope` and
        // `Function0<Unit>`. `appCoroutineScope` is the container's shared scope, while
        // `uiCoroutineScope` is the caller's scope. The same holder is forwarded to the
        // end-user-agreement and proxy settings lookups, so those definitions receive these three
        // values.
        OnboardingViewModelImpl(
            settingsManager = get(),
            storageManager = get(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            enterpriseAccountProvider = get<ToolboxEnterpriseAccountProvider>(),
            enterpriseServerReachabilityChecker = get<EnterpriseServerReachabilityChecker>(),
            unauthorizedConfigManager = get<UnauthorizedConfigManager>(),
            isEnterpriseBlockedScreen = it.get<Boolean>(),
            urlHandler = get<UrlHandler>(),
            appCoroutineScope = get(),
            uiCoroutineScope = it.get<CoroutineScope>(),
            endUserAgreementViewModel = get<EndUserAgreementViewModel> { it },
            proxySettingsViewModel = get<SettingsViewModel.Proxy.Transactional> { it },
            intellijPreferenceManager = get<IntellijPreferenceManager>(),
            windowManager = get<WindowManager>(),
            postOnboardingActionImpl = it.get<Function0<Unit>>()
        )
    }

    factory<MainTabsViewModel> {
        // `onTabChanged` is looked up by its full function type, so the caller's lambda must be
        // exactly `(Tab) -> Unit`.
        MainTabsViewModel(
            statisticsManager = get(),
            storageManager = get(),
            onTabChanged = it.get<Function1<@ParameterName(name = "tab") Tab, Unit>>()
        )
    }
    factory<JBAccountViewModel> {
        JBAccountViewModelImpl(
            jbAccountProvider = get<JetBrainsAccountProvider>(),
            licenseInfoProvider = get<LicenseInfoProvider>(),
            coroutineScope = get()
        )
    }

    single<ToolboxAppViewManager> {
        // The anonymous object captures the definition's scope. Every `get` inside runs when a
        // method is called, not when the object is built, so factory-backed methods return a new
        // view model on each call.
        object : ToolboxAppViewManager {
            override fun onboarding(
                coroutineScope: CoroutineScope,
                isEnterpriseBlockedScreen: Boolean,
                postOnboardingAction: Function0<Unit>,
            ) = get<OnboardingViewModel> {
                // The argument order here is the order in which `OnboardingViewModel`'s definition
                // and the forwarded lookups receive the values.
                parametersOf(coroutineScope, isEnterpriseBlockedScreen, postOnboardingAction)
            }

            override fun endUserAgreement() = get<EndUserAgreementViewModel>()
            override fun selfUpdateViewModel() = get<SelfUpdateViewModel>()
            override fun mainMenuViewModel() = get<MainMenuViewModel>()
            /**
             * Only the scope is passed. The settings definition therefore sees a one-element
             * holder here, unlike the three-element holder it receives via
             * `JoinEnterpriseViewModel`.
             */
            override fun settingsViewModel(coroutineScope: CoroutineScope) = get<SettingsViewModel>() {
                parametersOf(coroutineScope)
            }

            override fun terminalSettingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel.Terminal {
                return get<SettingsViewModel.Terminal> { parametersOf(coroutineScope) }
            }

            override fun jbAccountViewModel() = get<JBAccountViewModel>()
            override fun leftoverIDEDirectories() = get<LeftoverIDEDirectoriesViewModel>()
            override fun frontendToolsCleanup() = get<FrontendToolCleanupViewModel>()
            override fun toolboxVersionUpdateDialog() = get<ToolboxVersionUpdateDialogViewModel>()
            override fun enterpriseLicenseLimitDialog() = get<EnterpriseLicenseLimitDialogViewModel>()
            override fun joinEnterprise(
                configUrl: String,
                cwmConnectionAfter: Boolean,
                uiCoroutineScope: CoroutineScope
            ): JoinEnterpriseViewModel {
                // The three arguments become the holder that the `JoinEnterpriseViewModel`
                // definition reads and forwards on to its settings view model.
                return get<JoinEnterpriseViewModel> {
                    parametersOf(configUrl, cwmConnectionAfter, uiCoroutineScope)
                }
            }

            /**
             * The callback travels as the single parameter that `MainTabsViewModel`'s definition
             * reads by its function type.
             */
            override fun mainTabsViewModel(onTabChanged: (Tab) -> Unit) = get<MainTabsViewModel> {
                parametersOf(onTabChanged)
            }
        }
    }

    single<EnvironmentViewManagerFactory> {
        // Wired much like `ToolViewManagerImpl`, sharing the same `DialogManagerImpl` singleton
        // and the same per-entry `Terminal` settings factory.
        EnvironmentViewManagerFactoryImpl(
            devEnvironmentManager = get(),
            snackbarManager = get(),
            dialogManager = get<DialogManagerImpl>(),
            settingsManager = get(),
            enterpriseToolboxSettingsProvider = get<EnterpriseToolboxSettingsProvider>(),
            licenseAgreementManager = get(),
            remoteDevLogArchiveCollector = get<RemoteDevLogArchiveCollector>(),
            osIntegrationManager = get<OSIntegrationManager>(),
            uiGlobalState = get(),
            i18nState = get<I18nManager>().state,
            productLicenseProvider = get<ProductLicenseProvider>(),
            applicationsRefresher = get<ApplicationsRefresher>(),
            enterpriseConfigManager = get<EnterpriseConfigManager>(),
            clock = get(),
            applicationInfoService = get<ApplicationInfoService>(),
            terminalSettingsFactory = { entry -> get<SettingsViewModel.Terminal> { parametersOf(entry) } },
        )
    }

    // A single instance is registered under the concrete type and bound to `DialogManager`. Both
    // `get<DialogManagerImpl>()` and `get<DialogManager>()` therefore return the same object.
    single<DialogManagerImpl>() {
        DialogManagerImpl(get(), get<UIGlobalState>())
    } bind DialogManager::class

    single<WelcomeScreenManager> {
        // `getAll()` collects every definition matching the `helpers` parameter's element type,
        // and yields an empty list if none are registered. `inject()` passes a `Lazy`, so the
        // window manager is resolved only on first access rather than while this singleton is
        // built.
        WelcomeScreenManagerImpl(
            toolManager = get(),
            projectManager = get(),
            helpers = getAll(),
            coroutineScope = get(),
            mainWindowManager = inject()
        )
    }
}
