/*
 * Turns one list of environments into a flow of state arrays and emits that flow into the given
 * collector. A null or empty list yields a single empty array; otherwise each environment's
 * combined state flow is merged through EnvironmentStatesCombineFlow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class EnvironmentStatesFlatMapLatest(private val viewModel: DevEnvironmentProviderViewModelImpl) {
    suspend operator fun invoke(collector: FlowCollector<Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>>, environments: List<DevEnvironment>?) {
        var flow: Flow<Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>>
        if (environments.isNullOrEmpty()) {
            // If there are no environments, emit a single empty array
            flow = flowOf(emptyArray<DevEnvironmentProviderViewModelImpl.EnvironmentState>())
        } else {
            // Flow of environment states for the current environment flow.
            flow = EnvironmentStatesCombineFlow(
                     environments.map { viewModel.combinedEnvironmentState(it)}.toList().toTypedArray()
            )
        }
        // emitAll suspends until the chosen flow completes, so this call returns only after that
        // flow finishes.
        collector.emitAll(flow)
    }
}
