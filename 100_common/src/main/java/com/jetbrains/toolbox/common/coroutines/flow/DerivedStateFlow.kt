package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Deprecated("Read javadoc for details")
class DerivedStateFlow<T>(private val getValue: () -> T, private val flow: Flow<T>) : StateFlow<T> {
    override val replayCache: List<T>
        get() = listOf(value)
    /**
     * Recomputed on every read and never cached; replayCache reads it too.
     */
    override val value: T
        get() = getValue.invoke()

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // Drops consecutive equal values, as a StateFlow does.
        flow.distinctUntilChanged().collect(collector)

        // The above flow should never end. This code would only be reachable if the flow finishes
        error("Unreachable")
    }
}
