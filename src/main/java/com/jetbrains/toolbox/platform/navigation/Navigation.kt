package com.jetbrains.toolbox.platform.navigation

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder

/**
 * Registers [definition] as the handler for [routes]. The first route is the primary;
 * any further routes resolve to the primary route's handler.
 */
fun Module.navigation(
  vararg routes: String,
  definition: Scope.(ParametersHolder) -> MainWindowNavigationHandler,
) {
  // With no routes there is no primary name to register the handler under.
  require(routes.isNotEmpty()) { "A navigation handler must declare at least one route" }
  val primary = routes.first()
  single(named(primary), definition = definition)
  for (route in routes.drop(1)) {
    // Aliases resolve the primary's single, so every route shares one handler instance.
    single<MainWindowNavigationHandler>(named(route)) { get(named(primary)) }
  }
}

/** The handler used for routes with no dedicated [navigation] registration. */
fun Module.fallbackNavigation(definition: Scope.(ParametersHolder) -> MainWindowNavigationHandler) {
  single(named("main-window-navigation-fallback"), definition = definition)
}
