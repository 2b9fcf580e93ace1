/*
 * Declares a Koin module that registers the navigation request entity and a named worker for
 * dispatching main-window navigation requests.
 */
package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.toolbox.platform.koin.worker
import org.koin.core.qualifier.named
import org.koin.dsl.module

val navigationModule = module {
  entity(MainWindowNavigationRequestEntity)

  worker("dispatchMainWindowNavigationRequests") {
    // getOrNull yields null when no fallback or route handler is registered.
    dispatchMainWindowNavigationRequests(
      getAll<MainWindowNavigationInterceptor>(),
      getOrNull(named("main-window-navigation-fallback")),
      { route -> getOrNull(named(route)) },
    )
  }
}
