package com.jetbrains.toolbox.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration

/**
 * Runs the actions passed to [execute] on [scope] at most once per [interval]: an action that comes while
 * one is waiting replaces it, so the latest one runs.
 */
class ThrottlingExecutor(
    private val interval: Duration,
    private val scope: CoroutineScope,
    private val context: CoroutineContext?,
) {
    private val pending = AtomicReference<(() -> Unit)?>(null)
    private val mutex = Mutex()

    fun execute(action: () -> Unit) {
        if (pending.getAndSet(action) != null) return
        scope.launch(context ?: EmptyCoroutineContext) {
            mutex.withLock {
                pending.getAndSet(null)?.invoke()
                delay(interval)
            }
        }
    }
}
