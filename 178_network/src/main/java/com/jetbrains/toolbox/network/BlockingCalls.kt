package com.jetbrains.toolbox.network

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks a coroutine context whose network calls run synchronously on the current thread (as under
 * runBlocking) instead of suspending: `withContext(BlockingCalls)`, checked as `coroutineContext[BlockingCalls]`.
 */
object BlockingCalls : AbstractCoroutineContextElement(BlockingCalls), CoroutineContext.Key<BlockingCalls>
