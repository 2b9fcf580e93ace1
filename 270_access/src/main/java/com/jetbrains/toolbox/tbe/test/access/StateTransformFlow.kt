/*
 * Wraps an upstream State flow so that a collector receives only its ChannelState.Idle values.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class StateTransformFlow(private val upstream: Flow<State>) : Flow<State> {
    override suspend fun collect(collector: FlowCollector<State>) {
        // Each collect call collects the upstream again, filtering through a new
        // IdleStateTransformCollector.
        upstream.collect(IdleStateTransformCollector(collector))
    }
}
