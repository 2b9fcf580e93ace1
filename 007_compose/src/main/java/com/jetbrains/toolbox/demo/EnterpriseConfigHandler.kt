package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import navigation.NavigatorImpl
import navigation.Screen

internal class EnterpriseConfigHandler(
    private val navigator: NavigatorImpl
) : suspend (ToolboxEnterpriseMachineConfigSuggestion) -> Unit {
    override suspend operator fun invoke(suggestion: ToolboxEnterpriseMachineConfigSuggestion) {
        navigator.navigate(Screen.ProposeEnterpriseConfig(suggestion))
    }
}
