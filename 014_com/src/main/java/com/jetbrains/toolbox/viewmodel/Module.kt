/*
 * Binds the app's view models and the managers that hand them out into one Koin module, with the
 * settings view-model module folded in. Definitions declared with single are built once per
 * container on first request and shared; those declared with factory are rebuilt on every lookup.
 * The two anonymous managers, ProjectViewManager and ToolboxAppViewManager, are singletons whose
 * methods resolve dependencies at call time. Callers therefore get a new view model per request,
 * and runtime values such as coroutine scopes and callbacks reach the factories as Koin
 * parameters.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseProxySettingsConfigurationViewModel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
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
import org.koin.dsl.module

val viewModelModule = module {
    // Pulls the definitions of settingsViewModelModule into this module, so loading
    // viewModelModule also registers them.
    includes(settingsViewModelModule)
    // The manager itself is a singleton, but it holds no view model.
    single<ProjectViewManager> {
        object : ProjectViewManager {
            /**
             * Each call resolves its dependencies afresh and returns a new list view model, so two
             * callers never share list state.
             */
            override fun localProjectList(): ProjectListViewModel {
                // The project manager and the log collector are looked up under the "local"
                // qualifier, which keeps them apart from other bindings of the same types;
                // newDesignKit is fixed to true here.
                return ProjectListViewModelImpl(
                    projectManager = get(named("local")),
                    toolManager = get(),
                    toolProcessManager = get(),
                    availableToolState = get<AvailableToolProvider>().state,
                    settingsManager = get(),
                    scope = get(),
                    themeManager = get(),
                    serviceInstances = get<ServiceManager>().serviceInstances,
                    projectLogCollector = get(named("local")),
                    safeProjectLauncher = get(),
                    newDesignKit = true
                )
            }
        }
    }
    // One shared tool view manager. It receives the state objects of AvailableToolProvider and
    // I18nManager rather than the providers themselves.
    single<ToolViewManager> {
        ToolViewManagerImpl(
            availableToolState = get<AvailableToolProvider>().state,
            toolManager = get(),
            toolStateManager = get(),
            toolProcessManager = get(),
            toolSettingsManager = get(),
            toolLaunchManager = get(),
            launchRestrictionManager = get(),
            osIntegrationManager = get(),
            snackbarManager = get(),
            environmentDescriptorManager = get(),
            licenseAgreementManager = get(),
            storageManager = get(),
            settingsManager = get(),
            dialogManager = get(),
            uiGlobalState = get(),
            i18ManagerState = get<I18nManager>().state,
            enterpriseInvitationManager = get(),
            enterpriseConfigManager = get(),
            accountProvider = get(),
            popupWindows = get(),
            discoveryService = get(),
            stationServicesClientProvider = get(),
            scope = get(),
        )
    }
    // Registered as a singleton so that every local project list, which resolves
    // SafeProjectLauncher by type, shares this one launcher.
    single<SafeProjectLauncher> {
        SafeProjectLauncherImpl(
            projectManager = get(),
            snackbarManager = get(),
            settingsManager = get(),
            i18N = get(),
            scope = get()
        )
    }
    // Binds the local implementation under the LeftoverIDEDirectoriesViewModel interface; each of
    // the four constructor arguments is resolved from the container by its listed type, and a new
    // instance is built per request.
    factoryOf<LeftoverIDEDirectoriesViewModel, DiskUsageManager, OSIntegrationManager, StatisticsManager, CoroutineScope>(
        ::LocalLeftoverIDEDirectoriesViewModel
    )
    factory<FrontendToolCleanupViewModel> {
        FrontendToolCleanupViewModelImpl(
            toolManager = get(),
            statisticsManager = get(),
            fileSystem = get(),
            scope = get()
        )
    }
    // Like the other view models, it takes the available-tool state rather than the provider.
    factory<SelfUpdateViewModel> {
        LocalSelfUpdateViewModel(
            toolManager = get(),
            settingsManager = get(),
            availableToolState = get<AvailableToolProvider>().state
        )
    }
    factory<ToolboxVersionUpdateDialogViewModel> {
        ToolboxVersionUpdateDialogViewModel(
            toolManager = get(),
            enterpriseConfigManager = get(),
            updateDialogProvider = get(),
            i18nManagerState = get<I18nManager>().state,
            clock = get(),
            scope = get()
        )
    }
    factory<EnterpriseLicenseLimitDialogViewModel> {
        EnterpriseLicenseLimitDialogViewModel(
            uiWindowManager = get(),
            provider = get(),
            scope = get(),
        )
    }
    // The parameters come from enterpriseProxySettingsConfigurationViewModel below in the order
    // configURL, coroutineScope. configURL is read from them, while scope comes from the
    // container.
    factory<EnterpriseProxySettingsConfigurationViewModel> { parameters ->
        EnterpriseProxySettingsConfigurationViewModel(
            // the caller's parameters are passed on to the proxy definition
            proxy = get { parameters },
            enterpriseInvitationManager = get(),
            uiGlobalState = get(),
            scope = get(),
            configURL = parameters.get(),
        )
    }
    // The parameters are accepted but not read by this definition.
    factory<EndUserAgreementViewModel> { parameters ->
        EndUserAgreementViewModelImpl(
            settingsManager = get(),
            endUserAgreementManager = get(),
        )
    }
    // Parameters arrive from onboarding below as (coroutineScope, postOnboardingAction).
    // healthScope and the callback are read from them, while scope is the container's own. The
    // same holder is forwarded to the end-user agreement and transactional proxy lookups.
    factory<OnboardingViewModel> { parameters ->
        OnboardingViewModelImpl(
            settingsManager = get(),
            storageManager = get(),
            enterpriseConfigManager = get(),
            toolboxEnterpriseAccountProvider = get(),
            enterpriseServerReachabilityChecker = get(),
            osIntegrationManager = get(),
            scope = get(),
            healthScope = parameters.get(),
            endUserAgreementViewModel = get { parameters },
            proxy = get<SettingsViewModel.Proxy.Transactional> { parameters },
            intellijPreferenceManager = get(),
            uiWindowManager = get(),
            postOnBoardingAction = parameters.get<() -> Unit>()
        )
    }
    // The tab-change callback is the only caller-supplied parameter; the rest come from the
    // container.
    factory<MainTabsViewModel> { parameters ->
        MainTabsViewModel(
            statisticsManager = get(),
            storageManager = get(),
            enterpriseToolboxSettingsProvider = get(),
            onTabChanged = parameters.get<(Tab) -> Unit>(),
            coroutineScope = get(),
        )
    }
    // A singleton facade that turns typed method arguments into Koin parameter lists. Each call
    // performs a fresh lookup, so factory-backed results are new objects every time.
    single<ToolboxAppViewManager> {
        object : ToolboxAppViewManager {
            override fun onboarding(
                coroutineScope: CoroutineScope,
                postOnboardingAction: () -> Unit
            ): OnboardingViewModel {
                // The order of parametersOf here must match what the OnboardingViewModel
                // definition reads: the scope first, then the callback.
                return get { parametersOf(coroutineScope, postOnboardingAction) }
            }

            override fun endUserAgreement(): EndUserAgreementViewModel {
                return get()
            }

            override fun selfUpdateViewModel(): SelfUpdateViewModel {
                return get()
            }

            /**
             * Passes the caller's scope as the only parameter of the SettingsViewModel lookup.
             */
            override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel {
                return get { parametersOf(coroutineScope) }
            }

            override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel {
                return get()
            }

            override fun frontendToolsCleanup(): FrontendToolCleanupViewModel {
                return get()
            }

            override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel {
                return get()
            }

            override fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel {
                return get()
            }

            override fun enterpriseProxySettingsConfigurationViewModel(
                configURL: String,
                coroutineScope: CoroutineScope
            ): EnterpriseProxySettingsConfigurationViewModel {
                // configURL goes first and the scope second; the factory above reads configURL
                // from these values and forwards the whole holder to the proxy lookup.
                return get { parametersOf(configURL, coroutineScope) }
            }

            /**
             * Wraps the callback so the MainTabsViewModel factory can read it as its single
             * parameter.
             */
            override fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel {
                return get { parametersOf(onTabChanged) }
            }

        }
    }
    // One dialog manager for the whole container, built only with the shared scope.
    single<DialogManager> {
        DialogManager(
            scope = get()
        )
    }
    // getAll collects every instance bound to the provider type the constructor expects, and
    // yields an empty list when none is registered.
    single<WelcomeScreenManager> {
        WelcomeScreenManagerImpl(
            toolManager = get(),
            projectManager = get(),
            toolWelcomeScreenProviders = getAll(),
            scope = get()
        )
    }
}
