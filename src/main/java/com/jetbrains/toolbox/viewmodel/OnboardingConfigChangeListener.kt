/*
 * Compares consecutive config-and-screen pairs and tests the IDE Services connection when a
 * non-null config is shown on the Welcome screen.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig

internal class OnboardingConfigChangeListener(private val viewModel: OnboardingViewModelImpl) {
    suspend operator fun invoke(
        prev: Pair<TbeMachineConfig?, OnboardingViewScreenState>,
        cur: Pair<TbeMachineConfig?, OnboardingViewScreenState>
    ) {
        val (prevConfig, prevScreen) = prev
        val (curConfig, curScreen) = cur
        if (curConfig != null) {
            // A repeated identical pair is skipped, while moving to Welcome or changing the config
            // there triggers a test.
            if (curScreen == OnboardingViewScreenState.Welcome &&
                (curConfig != prevConfig || curScreen != prevScreen)
            ) {
                viewModel.testIDEServicesConnection(curConfig)
            }
        }
    }
}
