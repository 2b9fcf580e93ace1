/*
 * Declares the Koin dependency graph for the view-model layer, mixing view-model factories with
 * long-lived manager singletons whose constructor arguments are pulled from the container when
 * they are resolved. The manager facades ToolboxAppViewManager and ProjectViewManager keep no
 * state of their own. Each of their methods resolves an object from the container on demand,
 * passing runtime values such as a coroutine scope or callback through parametersOf. Factories
 * produce a new instance per resolution, while single definitions, including the two Boolean
 * flags, are built once and then cached.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseProxySettingsConfigurationViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule

import kotlinx.coroutines.CoroutineScope

import org.koin.dsl.module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

val viewModelModule = module {

    // Loading this module also registers every definition from settingsViewModelModule, so callers
    // do not load that module separately.
    includes(settingsViewModelModule)

    single<ProjectViewManager> {
        object : ProjectViewManager {
            /**
             * Builds a new list view model on every call rather than caching one. The
             * named("local") qualifier picks the local variants of the project manager and the log
             * collector. The exposed state of the AvailableToolProvider and the service instances
             * of the ServiceManager are passed instead of the managers themselves.
             */
            override fun localProjectList(): ProjectListViewModel {
                return ProjectListViewModelImpl(
                    projectManager = get(named("local")),
                    toolManager = get(),
                    availabilityProvider = get<AvailableToolProvider>().state,
                    settingsManager = get(),
                    snackbarManager = get(),
                    i18n = get(),
                    cs = get(),
                    themeManager = get(),
                    serviceInstances = get<ServiceManager>().serviceInstances,
                    toolStatusManager = get(),
                    projectLogCollector = get(named("local"))
                )
            }
        }
    }

    // Registered as a single, so one instance is built on first request and shared for the
    // container's lifetime. It receives AvailableToolProvider.state and I18nManager.state rather
    // than the owning managers.
    single<ToolViewManager> {
        ToolViewManagerImpl(
            availabilityProvider = get<AvailableToolProvider>().state,
            toolManager = get(),
            toolStateManager = get(),
            toolStatusManager = get(),
            toolSettingsManager = get(),
            toolLaunchManager = get(),
            osIntegrationManager = get(),
            snackbarManager = get(),
            environmentDescriptorManager = get(),
            licenseAgreementManager = get(),
            settingsManager = get(),
            storageManager = get(),
            themeManager = get(),
            endUserAgreementManager = get(),
            uiGlobalState = get(),
            i18nStringsState = get<I18nManager>().state,
            enterpriseInvitationManager = get(),
            enterpriseConfigManager = get(),
            tbmEnterpriseAccountProvider = get(),
            cs = get()
        )
    }

    // A factory, so each resolution, including each ToolboxAppViewManager.selfUpdateViewModel()
    // call, yields a new view model.
    factory<SelfUpdateViewModel> {
        LocalSelfUpdateViewModel(get(), get(), get<AvailableToolProvider>().state)
    }

    factory<ToolboxVersionUpdateDialogViewModel> {
        ToolboxVersionUpdateDialogViewModel(
            get(),
            get(),
            get(),
            get<I18nManager>().state,
            get(),
            get()
        )
    }

    factory<EnterpriseLicenseLimitDialogViewModel> {
        EnterpriseLicenseLimitDialogViewModel(
            get(),
            get(),
            get()
        )
    }

    // The proxy view model is resolved with the same parameters this definition received
    factory<EnterpriseProxySettingsConfigurationViewModel> { parameters ->
        EnterpriseProxySettingsConfigurationViewModel(
            get { parameters },
            get(),
            get(),
            get(),
            configURL = parameters.get()
        )
    }

    // Evaluated once on first resolution and then cached, so a later acceptance recorded by
    // EndUserAgreementManager does not change this value for the container's lifetime. It is true
    // only if the agreement was unaccepted at that moment.
    single<Boolean>(named("isEuaAcceptanceRequired")) {
        !get<EndUserAgreementManager>().accepted
    }

    // Also a cached single: the admin-level config flag is read once, at first resolution.
    single<Boolean>(named("hasAdminLevelEnterpriseConfig")) {
        get<EnterpriseConfigManager>().hasAdminLevelConfig
    }

    // The incoming parameters are forwarded unchanged to resolve proxySettingsViewModel.
    // postOnboardingAction is taken from them by type, so the callback supplied to
    // ToolboxAppViewManager.onboarding() reaches the view model.
    factory<OnboardingViewModel> { parameters ->
        OnboardingViewModelImpl(
            settingsManager = get(),
            storageManager = get(),
            themeManager = get(),
            endUserAgreementManager = get(),
            enterpriseConfigManager = get(),
            tbmEnterpriseAccountProvider = get(),
            osIntegrationManager = get(),
            proxySettingsViewModel = get { parameters },
            isEuaAcceptanceRequired = get(named("isEuaAcceptanceRequired")),
            hasAdminLevelEnterpriseConfig = get(named("hasAdminLevelEnterpriseConfig")),
            postOnboardingAction = parameters.get()
        )
    }

    single<ToolboxAppViewManager> {
        object : ToolboxAppViewManager {
            /**
             * Packs the scope and callback into the parameters that the OnboardingViewModel
             * factory reads.
             */
            override fun onboarding(coroutineScope: CoroutineScope, postOnboardingAction: () -> Unit): OnboardingViewModel =
                get { parametersOf(coroutineScope, postOnboardingAction) }

            /**
             * Every method below resolves from the container on each call; those backed by
             * factories return a new instance every time.
             */
            override fun selfUpdateViewModel(): SelfUpdateViewModel = get()

            override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel = get { parametersOf(coroutineScope) }

            override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel = get()

            override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel = get()

            override fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel = get()

            override fun enterpriseProxySettingsConfigurationViewModel(
                configURL: String,
                coroutineScope: CoroutineScope
            ): EnterpriseProxySettingsConfigurationViewModel = get { parametersOf(configURL, coroutineScope) }

        }
    }
    // getAll collects every ToolWelcomeScreenHelper registered in the container and yields an
    // empty list when none are.
    single<WelcomeScreenManager> {
        WelcomeScreenManagerImpl(
            get(),
            get(),
            getAll<ToolWelcomeScreenHelper>(),
            get()
        )
    }
    // A factory whose explicit type arguments select the disk usage, OS integration and statistics
    // managers, while the fourth argument is resolved from the constructor's parameter type.
    factory<LeftoverIDEDirectoriesViewModel> {
        LocalLeftoverIDEDirectoriesViewModel(
            get<DiskUsageManager>(),
            get<OSIntegrationManager>(),
            get<StatisticsManager>(),
            get()
        )
    }

}
