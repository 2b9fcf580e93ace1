/*
 * Turns each enterprise machine config suggestion into navigation by wrapping it in a
 * ProposeEnterpriseConfig screen and handing that to the navigator.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * EnterpriseConfigEffect passes this as the callback to candidateUserConfig.
 */
internal class EnterpriseConfigHandler(
    private val navigator: NavigatorImpl
) : suspend (ToolboxEnterpriseMachineConfigSuggestion) -> Unit {
    override suspend operator fun invoke(suggestion: ToolboxEnterpriseMachineConfigSuggestion) {
        navigator.navigate(Screen.ProposeEnterpriseConfig(suggestion))
    }
}
