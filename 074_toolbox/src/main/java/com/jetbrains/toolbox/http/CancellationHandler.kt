/*
 * Adapts a completion callback that receives an optional throwable into a call of block() on the
 * held coroutine, with job as receiver and any exception swallowed by runCatching.
 */
package com.jetbrains.toolbox.http

import c.a.Dv

internal class CancellationHandler(private val coroutine: ScheduleCallbackCoroutine,
                                   private val job: Dv) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        onCompletion(e)
    }

    private fun onCompletion(e: Throwable?) {
        job.runCatching {coroutine.block() }
    }
}
