/*
 * Declares the Koin dependency graph for core services: a lazy module whose bindings come from
 * lazyCoreModuleDefinition, an eager module of singletons that Koin builds at start without being
 * requested, and two alternative ToolStatusManager bindings. coreModule bundles the lazy and eager
 * parts, and one gateway variant is loaded next to it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.tools.LocalToolStatusManager
import com.jetbrains.toolbox.tools.NoOpToolStatusManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import org.koin.dsl.module

// Koin module declarations for the core services: the lazily and eagerly created core modules,
// and the tool status modules with and without gateway integration.

private val lazyCoreModule = module(createdAtStart = false) {
  lazyCoreModuleDefinition(this)
}

/**
 * The module flag is false, but each single sets createdAtStart = true, so these instances are
 * built at start rather than on first lookup, with dependencies resolved from the other loaded
 * modules.
 */
private val eagerCoreModule = module(createdAtStart = false) {
  single(createdAtStart = true) { LazyToolManagerProvider.Initializer(get()) }
  single(createdAtStart = true) {
    ApplicationManagerImpl(
      storageManager = get(),
      scheduler = get<BackgroundTaskScheduler>(),
      accountManager = get(),
      applicationsRefresher = get(),
        coroutineScope = get()
    )
  }

  single(createdAtStart = true) {
    AutoUpdateToolsAppSettingSubscription(
      settings = get<SettingsManager>().settings,
      toolManager = get()
    )
  }

  single(createdAtStart = true) {
    UpdatesAvailableNotifier(
      applicationsRefresher = get(),
      toolManager = get(),
      notifications = get(),
      i18n = get(),
      coroutineScope = get()
    )
  }

  single(createdAtStart = true) {
    RestartDuringUpdateDisabler(
      toolManager = get(),
      appRestartInhibitor = get(),
      coroutineScope = get()
    )
  }

  // Receives only I18nManager's state, read once when this singleton is built, not the manager
  // itself.
  single(createdAtStart = true) {
      ApplicationsRefreshErrorPresenter(
        applicationsRefresher = get(),
        settingsManager = get(),
        snackbarManager = get(),
        getState = get<I18nManager>().state,
        coroutineScope = get()
      )
  }
}

val coreModule = module {
  includes(lazyCoreModule)
  includes(eagerCoreModule)
}

val coreModuleWithGatewayIntegration = module {
  // getAll() supplies every definition registered for the inferred parameter type, so the list can
  // be empty.
  single<ToolStatusManager> { LocalToolStatusManager(getAll(), get()) }
}

val coreModuleWithoutGatewayIntegration = module {
  // Binds the same type as coreModuleWithGatewayIntegration, so the two modules are alternatives
  // for one binding.
  single<ToolStatusManager> { NoOpToolStatusManager() }
}
