/*
 * Declares the Koin dependency wiring for enterprise features, split into a lazy module and an
 * eager one that the public enterpriseModule combines. Lazy definitions are built on first
 * request, while eager ones are built when Koin starts. Their constructor calls then resolve
 * dependencies by type, which can pull lazy singletons into being at startup.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Definitions here are only instantiated the first time something resolves them, then cached as
 * singletons.
 */
private val lazyEnterpriseModule = module(createdAtStart = false) {
  // The result of getImplementation() is fetched once and reused for every later request.
  single<EnterpriseTpaConfig> { EnterpriseTpaConfig.getImplementation() }
  // Resolving the terminator returns the factory singleton itself, so both types share one
  // instance.
  single<EnterpriseToolTerminator> { get<EnterpriseToolTerminatorFactory>() }
  // Requests for the controller resolve to the adapter singleton below, so both names refer to the
  // same object.
  single<EnterpriseCustomRepositoryController> { get<EnterpriseCustomRepositoryAdapter>() }
  // create() is called once, on first request, and its result is cached.
  single<EnterpriseTpaHelper> { get<EnterpriseTpaHelperFactory>().create() }

  // Building the adapter first resolves the helper, so the helper factory's create() runs before
  // this constructor.
  single<EnterpriseCustomRepositoryAdapter> {
    EnterpriseCustomRepositoryAdapter(
      manager = get<ToolManager>(),
      tpaHelper = get<EnterpriseTpaHelper>(),
      notifications = get<Notifications>(),
      logger = get<Logger<EnterpriseCustomRepositoryAdapter>>(),
      scope = get<CoroutineScope>()
    )
  }
}

// Every definition in this module is instantiated when Koin starts.
private val eagerEnterpriseModule = module(createdAtStart = true) {
  // Because this is eager, any missing dependency here fails at Koin start, including the named
  // reconfigurator, which must be registered under exactly that qualifier.
  single {
    EnterpriseOnAuthStateChangeSetup(
      applicationsRefresher = get<ApplicationsRefresher>(),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      toolboxEnterpriseAccountProvider = get<ToolboxEnterpriseAccountProvider>(),
      enterpriseToolTerminatorFactory = get<EnterpriseToolTerminatorFactory>(),
      toolManager = get<ToolManager>(),
      disableEnterpriseModeConfigurator = get<ToolReconfigurator>(named("disableEnterpriseModeConfigurator")),
      enterpriseAutoInstalledToolsCache = get<EnterpriseAutoInstalledToolsCache>(),
      enterprisePluginSubscriptionsCleaner = get<EnterprisePluginSubscriptionsCleaner>(),
      enterpriseLicenseLimitReachedInfo = get<EnterpriseLicenseLimitStatusManager>(),
      toolboxVersionUpdateDialogPresenter = get<ToolboxVersionUpdateDialogPresenter>(),
      toolboxSettingsManager = get<StorageManager<*>>(),
      scope = get<CoroutineScope>()
    )
  }

  // getAll gathers every registered checker, giving an empty list if none are registered.
  single {
    EnterpriseSettingsController(
      accountManager = get<AccountManager<*, *>>(),
      settingsControlIntervalsProvider = get<EnterpriseSettingsControlIntervalsProvider>(),
      forcedSettingsCheckers = getAll<EnterpriseForcedSettingsChecker>(),
      enterpriseSettingsRefresher = get<EnterpriseSettingsRefresher>(),
      scope = get<CoroutineScope>()
    )
  }
  
  single {
    EnterpriseFleetInfoFileManager(
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      fleetInfoFileEditor = get<EnterpriseFleetInfoFileEditor>(),
      executablePathProvider = get<ExecutablePathProvider>(),
      scope = get<CoroutineScope>()
    )
  }
}

/**
 * Registering this single module registers both included modules.
 */
val enterpriseModule = module {
  includes(lazyEnterpriseModule)
  includes(eagerEnterpriseModule)
}
