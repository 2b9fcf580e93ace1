/*
 * Builds a lazily started Koin module that registers the navigation request entity types and
 * starts one worker for main-window requests and one for outbound requests. Each worker pulls its
 * interceptors and handlers from Koin and passes them to the matching dispatch function.
 */
package com.jetbrains.toolbox.platform.navigation

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.workspace.koin.entity
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val navigationModule: Module = module(createdAtStart = false) {
  entity(MainWindowNavigationRequestEntity)

  worker("dispatchMainWindowNavigationRequests") {
    dispatchMainWindowNavigationRequests(
      getAll<MainWindowNavigationInterceptor>(),
      getOrNull(named("main-window-navigation-fallback")),
      { route -> getOrNull(named(route)) },
    )
  }

  // Registered under the companion's type qualifier so that it sits beside other EntityType
  // bindings.
  single<EntityType<*>>(qualifier = TypeQualifier(OutboundNavigationRequestEntity.Companion::class)) { OutboundNavigationRequestEntity }
  worker("dispatchOutboundNavigationRequests") {
    // The cast makes the dispatch extension run in this worker's coroutine scope.
    val scope = this as CoroutineScope
    val interceptors = koinScope.getAll<InboundNavigationInterceptor>()
    val handlers = koinScope.getAll<InboundNavigationHandler>()
    with(scope) {
      dispatchOutboundNavigationRequests(
        interceptors = interceptors,
        handlers = handlers,
      )
    }
  }
}
