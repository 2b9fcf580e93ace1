/*
 * Registers the view-model layer in Koin and exposes it through manager objects that the UI asks
 * for screens. The module pulls in the settings view-model definitions and then binds view models
 * either as singletons or as factories that build a fresh instance on each resolution. Manager
 * singletons resolve their factories lazily inside their methods, so every call produces a new
 * view model. Callers pass runtime values such as a CoroutineScope, a config URL or a callback as
 * Koin parameters, and nested resolutions forward them.
 */
@file:JvmName("ModuleKt")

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
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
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

  // SettingsViewModel, SettingsViewModel.Proxy and Proxy.Transactional are resolved below but not
  // defined here, so this include must stay.
  includes(settingsViewModelModule)

  single<ProjectViewManager> {
    // ProjectManager and ProjectLogCollector are looked up under the "local" qualifier, so they
    // are separate definitions from any unqualified bindings of those types.
    val local = named("local")
    object : ProjectViewManager {
      // Builds a new ProjectListViewModelImpl on every call, while the manager object itself stays
      // a singleton.
      override fun localProjectList(): ProjectListViewModel =
        ProjectListViewModelImpl(
          get<ProjectManager>(local),
          get<ToolManager>(),
          get<ToolProcessManager>(),
          get<AvailableToolProvider>().state,
          get(),
          get(),
          get(),
          get<ServiceManager>().serviceInstances,
          get<ProjectLogCollector>(local),
          get(),
          true
        )
    }
  }

  single<ToolViewManager> {
    // Most arguments are untyped get() calls resolved from the constructor's parameter types, and
    // the I18nManager and AvailableToolProvider are passed only as their state, not as managers.
    ToolViewManagerImpl(
      get<AvailableToolProvider>().state,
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
      get(),
      get(),
      get<I18nManager>().state,
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get()
    )
  }

  single<SafeProjectLauncher> { SafeProjectLauncherImpl(get(), get(), get(), get(), get()) }

  // Registered under the interface type
  factoryOf<LeftoverIDEDirectoriesViewModel, DiskUsageManager, OSIntegrationManager, StatisticsManager, CoroutineScope>(::LocalLeftoverIDEDirectoriesViewModel)
  // Being a factory, each resolution gives a fresh instance, unlike the single bindings.
  factory<FrontendToolCleanupViewModel> { FrontendToolCleanupViewModelImpl(get(), get(), get(), get()) }

  factory<SelfUpdateViewModel> { LocalSelfUpdateViewModel(get(), get(), get<AvailableToolProvider>().state) }

  factory { ToolboxVersionUpdateDialogViewModel(get(), get(), get(), get<I18nManager>().state, get(), get()) }
  factory { EnterpriseLicenseLimitDialogViewModel(get(), get(), get()) }
  // The same parameters object goes to the Proxy resolution and to this call.
  // parameters.get<String>() picks the value by type, so a call with parametersOf(configURL,
  // coroutineScope) yields the URL here.
  factory { parameters ->
    EnterpriseProxySettingsConfigurationViewModel(
      get<SettingsViewModel.Proxy> { parameters },
      get(),
      get(),
      get(),
      parameters.get<String>()
    )
  }
  factory<EndUserAgreementViewModel> { EndUserAgreementViewModelImpl(get(), get()) }
  // The caller's CoroutineScope and completion callback are read by type from the parameters,
  // which are also forwarded to the EndUserAgreementViewModel and Proxy.Transactional resolutions.
  factory<OnboardingViewModel> { parameters ->
    OnboardingViewModelImpl(
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      get(),
      parameters.get<CoroutineScope>(),
      get<EndUserAgreementViewModel> { parameters },
      get<SettingsViewModel.Proxy.Transactional> { parameters },
      get(),
      get(),
      parameters.get<() -> Unit>()
    )
  }

  single<ToolboxAppViewManager> {
    // Each method resolves from the definition's scope when it is called, not when this singleton
    // is created, so factory-bound view models are new per call.
    object : ToolboxAppViewManager {
      override fun onboarding(coroutineScope: CoroutineScope, postOnboardingAction: () -> Unit) = get<OnboardingViewModel> { parametersOf(coroutineScope, postOnboardingAction) }

      override fun endUserAgreement() = get<EndUserAgreementViewModel>()

      override fun selfUpdateViewModel() = get<SelfUpdateViewModel>()

      /**
       * The scope is passed as a parameter to the settings definitions from the included module.
       */
      override fun settingsViewModel(coroutineScope: CoroutineScope) = get<SettingsViewModel>{ parametersOf(coroutineScope)}

      override fun leftoverIDEDirectories() = get<LeftoverIDEDirectoriesViewModel>()

      override fun frontendToolsCleanup() = get<FrontendToolCleanupViewModel>()

      override fun toolboxVersionUpdateDialog() = get<ToolboxVersionUpdateDialogViewModel>()

      override fun enterpriseLicenseLimitDialog() = get<EnterpriseLicenseLimitDialogViewModel>()

      override fun enterpriseProxySettingsConfigurationViewModel(configURL: String, coroutineScope: CoroutineScope) = get<EnterpriseProxySettingsConfigurationViewModel> {
        parametersOf(configURL, coroutineScope)
      }
    }
  }

  single { DialogManager(get()) }

  // getAll collects every registered ToolWelcomeScreenHelper and gives an empty list if none are
  // bound. ProjectManager here is the unqualified binding, not the "local" one.
  single<WelcomeScreenManager> { WelcomeScreenManagerImpl(get<ToolManager>(), get<ProjectManager>(), getAll<ToolWelcomeScreenHelper>(), get()) }
}
