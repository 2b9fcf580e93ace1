/*
 * Suspending action that atomically increments a shared counter and passes the new value to the
 * emitter.
 */
package com.jetbrains.toolbox.http

import c.a.b.FA

import java.util.concurrent.atomic.AtomicInteger

internal class IncrementAndEmit(
    private val emitter: FA,
    private val counter: AtomicInteger
) : suspend () -> Unit {
    override suspend fun invoke() {
        emitter.b(counter.incrementAndGet())
    }
}
