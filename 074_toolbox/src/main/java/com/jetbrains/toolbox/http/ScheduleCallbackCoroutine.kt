/*
 * Turns a callback into a coroutine body that fires it on cancellation.
 */
package com.jetbrains.toolbox.http

import c.a.CoroutineScope
import c.a.suspendCancellableCoroutine

// Suspends until cancelled, then runs the block
class ScheduleCallbackCoroutine(val block: () -> Unit): suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(it: CoroutineScope) {
       // Nothing resumes this continuation, so only cancellation ends the wait.
       suspendCancellableCoroutine<Unit> { result ->
          result.invokeOnCancellation {
             block()
          }
       }
    }

}
