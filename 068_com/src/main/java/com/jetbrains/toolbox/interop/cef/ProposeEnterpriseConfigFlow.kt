/*
 * Opens the enterprise-configuration proposal screen in the Toolbox window for a given machine
 * config suggestion.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

import com.jetbrains.toolbox.ui.navigation.Screen

class ProposeEnterpriseConfigFlow(
    private val window: ToolboxWindow,
) {
    /**
     * The suggestion is passed unchanged into the screen, and the call suspends until window.show
     * returns.
     */
    suspend fun handle(suggestion: ToolboxEnterpriseMachineConfigSuggestion) {
        window.show(Screen.ProposeEnterpriseConfig(suggestion))
    }
}
