/*
 * Forwards each combined array of environment states unchanged to the collector, called once per
 * combine step.
 */
package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class EnvironmentStatesEmitter {
    suspend operator fun invoke(collector: FlowCollector<Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>>, environmentStates: Array<DevEnvironmentProviderViewModelImpl.EnvironmentState>) {
        collector.emit(environmentStates)
    }
}
