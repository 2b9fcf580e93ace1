/*
 * Increments the shared counter and emits the new value, so each call publishes a fresh count.
 */
package com.jetbrains.toolbox.intellij

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun emitCount(
    flow: MutableStateFlow<Int>,
    counter: AtomicInteger
) {
    flow.emit(value = counter.incrementAndGet())
}
