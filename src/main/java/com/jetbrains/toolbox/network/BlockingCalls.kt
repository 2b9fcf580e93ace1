package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext

/**
 * Marks a coroutine context whose network calls run synchronously on the current thread (as under
 * runBlocking) instead of suspending: `withContext(BlockingCalls)`, checked as `coroutineContext[BlockingCalls]`.
 * It is its own key, answered by a getter, since the object is not there yet while it is being built.
 */
object BlockingCalls : CoroutineContext.Element, CoroutineContext.Key<BlockingCalls> {
  override val key: CoroutineContext.Key<*> get() = this
}
