/*
 * Wraps a flow of OnboardingViewState so that collecting it yields config-and-screen pairs, each
 * mapped by OnboardingMappedCollector.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnboardingMappedFlow(
    private val flow: Flow<OnboardingViewState>,
    private val viewModel: OnboardingViewModelImpl
) : Flow<Pair<TbeMachineConfig?, OnboardingViewScreenState>> {

    override suspend fun collect(collector: FlowCollector<Pair<TbeMachineConfig?, OnboardingViewScreenState>>) {
        // Each collect call collects the upstream flow again.
        flow.collect(OnboardingMappedCollector(collector, viewModel))
    }
}
