/*
 * Turns each OnboardingViewState into a pair of the resolved admin machine config and the screen,
 * then forwards it downstream.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig

import kotlinx.coroutines.flow.FlowCollector

class OnboardingMappedCollector(
    private val collector: FlowCollector<Pair<TbeMachineConfig?, OnboardingViewScreenState>>,
    private val viewModel: OnboardingViewModelImpl
) : FlowCollector<OnboardingViewState> {
    override suspend fun emit(value: OnboardingViewState) {
        // A null enterpriseConfig gives a null config, and getAdminMachineConfig is skipped.
        collector.emit(Pair(value.enterpriseConfig?.let { viewModel.getAdminMachineConfig(it) }, value.screen))
    }
}
