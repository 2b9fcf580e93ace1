package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl

/** Subscribes to enterprise config suggestions and opens the enterprise config proposal screen for each one. */
internal class EnterpriseConfigEffect(
    private val toolboxWindow: ToolboxWindow,
    private val navigator: NavigatorImpl,
) : (DisposableEffectScope) -> Subscription<ToolboxEnterpriseMachineConfigSuggestion> {
    override fun invoke(scope: DisposableEffectScope): Subscription<ToolboxEnterpriseMachineConfigSuggestion> {
        return toolboxWindow.enterpriseInviteManager.candidateUserConfig(EnterpriseConfigHandler(navigator))
    }
}
