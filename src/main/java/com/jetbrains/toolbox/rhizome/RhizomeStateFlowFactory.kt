package com.jetbrains.toolbox.rhizome

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred

/**
 * Holds the global reference to the Rhizome Kernel to be used as the entry point
 * for building query flows for the UI
 */
object RhizomeStateFlowFactory {

  private var kernelCoroutineContextDeferred = CompletableDeferred<CoroutineContext>()

  internal val kernelCoroutineContext: CompletableDeferred<CoroutineContext> get() = kernelCoroutineContextDeferred

  internal fun init(kernelCoroutineContext: CoroutineContext) {
    // Only one init per deferred. A second call without reset throws IllegalArgumentException.
    require(!kernelCoroutineContextDeferred.isCompleted) { "RhizomeStateFlowFactory already initialized" }
    kernelCoroutineContextDeferred.complete(kernelCoroutineContext)
  }

  fun reset() {
    // A fresh deferred allows init to run again. Later awaits wait for that next init.
    kernelCoroutineContextDeferred = CompletableDeferred()
  }
}
