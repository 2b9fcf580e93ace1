package com.jetbrains.toolbox.platform.koin

import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Runs [block] when the koin application starts, with a [WorkerScope] from which you can access
 * koin dependencies and launch coroutines, since [WorkerScope] is a coroutine scope. You can define as many workers as you want,
 * they are just a single koin component which only runs the supplied block.
 *
 * @param [name] Unique name in app scope.
 * @param [block] The code to be ran within the worker scope.
 */
fun Module.worker(name: String, block: WorkerScopeType) {
  // createdAtStart runs the block once at startup, not on first lookup.
  single(named(name), createdAtStart = true) {
    // Requires a CoroutineScope definition in Koin.
    block(WorkerScope(this, get()))
  }
}
