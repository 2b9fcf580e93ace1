/*
 * Finishes onboarding whenever an enterprise account arrives; the account itself is ignored, so
 * every emission calls finishOnboarding again.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount

import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingAdminLoginCollector(
    private val viewModel: OnboardingViewModelImpl
) : FlowCollector<ToolboxEnterpriseAccount> {
    override suspend fun emit(value: ToolboxEnterpriseAccount) {
        viewModel.finishOnboarding()
    }
}
