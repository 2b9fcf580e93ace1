/*
 * Presents an upstream Boolean flow negated: each collection subscribes upstream anew through a
 * NegatedWindowShownCollector wrapping the caller's collector.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NegatedWindowShownFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NegatedWindowShownCollector(collector))
    }
}
