/*
 * Splits the enterprise Koin definitions into a lazy module, filled by
 * configureLazyEnterpriseModule, and an eager module whose two singletons are built when Koin
 * starts; configureEnterpriseModule includes both into a receiving module.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val lazyEnterpriseModule = module {
  configureLazyEnterpriseModule()
}

// Singletons created as soon as Koin starts.
private val eagerEnterpriseModule = module(createdAtStart = true) {

  // The configurator is looked up by its qualifier name, so only a binding registered under that
  // name satisfies it.
  single<EnterpriseOnAuthStateChangeSetup> { parameters ->
    EnterpriseOnAuthStateChangeSetup(
      configManager = get(),
      toolManager = get(),
      enterpriseModeConfigurator = get(qualifier = named("disableEnterpriseModeConfigurator")),
      cache = get(),
      subscriptionCleaner = get(),
      coroutineScope = get()
    )
  }

  // getAll gathers every registered EnterpriseForcedSettingsChecker into a list, which is empty
  // when none are registered.
  single<EnterpriseSettingsController> { parameters ->
    EnterpriseSettingsController(
      get(),
      get(),
      getAll<EnterpriseForcedSettingsChecker>(),
      get(),
      get()
    )
  }
}

private fun Module.configureEnterpriseModule() {
  includes(lazyEnterpriseModule)
  includes(eagerEnterpriseModule)
}
