// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

// Combines the state flows of all environments and emits their latest values as one array.
class EnvironmentStatesCombineFlow(private val flows: Array<Flow<DevEnvironmentProviderViewModelImpl.EnvironmentState>>)
        : Flow<Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>> {
    override suspend fun collect(collector: FlowCollector<Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>>) {
        val environmentStatesEmitter = EnvironmentStatesEmitter()
        // Nothing is emitted until every environment flow has produced a value; after that each
        // change emits an array of all latest states.
        collector.combineInternal(flows, nullEnvironmentStatesArray(flows)) { environmentStatesEmitter(this, it) }
    }
}
