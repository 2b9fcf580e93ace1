/*
 * Bundles a Koin scope with a coroutine scope so worker blocks, run as WorkerScopeType receivers,
 * can launch coroutines and resolve dependencies through one receiver.
 */
package com.jetbrains.toolbox.platform.koin

import kotlinx.coroutines.CoroutineScope
import org.koin.core.Koin
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

typealias WorkerScopeType = WorkerScope.() -> Unit

/**
 * Delegation makes launch use the injected scope's context and lifetime.
 */
class WorkerScope(val koinScope: Scope, coroutineScope: CoroutineScope) : CoroutineScope by coroutineScope {
  /**
   * Reads the container behind koinScope on each access instead of caching it.
   */
  val koin: Koin get() = koinScope.getKoin()

  inline fun <reified T : Any> get(qualifier: Qualifier? = null): T = koinScope.get(qualifier)

  /**
   * Takes no qualifier, so it cannot filter by one.
   */
  inline fun <reified T : Any> getAll(): List<T> = koinScope.getAll()

  /**
   * Returns null instead of throwing when nothing matches.
   */
  inline fun <reified T : Any> getOrNull(qualifier: Qualifier? = null): T? = koinScope.getOrNull(qualifier)
}
