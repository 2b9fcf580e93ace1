/*
 * Holds a one-shot kernel coroutine context: init completes it once, and reset swaps in a fresh
 * uncompleted deferred so init can run again.
 */
package com.jetbrains.toolbox.rhizome

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

object RhizomeStateFlowFactory {
  private var kernelCoroutineContext: CompletableDeferred<CoroutineContext> = CompletableDeferred()

  internal fun init(kernelCoroutineContext: CoroutineContext) {
    // A second init without reset in between throws IllegalArgumentException.
    require(!RhizomeStateFlowFactory.kernelCoroutineContext.isCompleted) {
      "RhizomeStateFlowFactory already initialized"
    }
    this.kernelCoroutineContext.complete(kernelCoroutineContext)
  }

  fun reset() {
    kernelCoroutineContext = CompletableDeferred()
  }
}
