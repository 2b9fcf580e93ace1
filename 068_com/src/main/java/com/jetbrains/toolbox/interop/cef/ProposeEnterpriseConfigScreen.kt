/*
 * Moves the given window to the screen that proposes an enterprise machine configuration, passing
 * the suggestion into that screen.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.ui.navigation.Screen

internal fun showProposeEnterpriseConfig(window: ToolboxWindow, proposal: ToolboxEnterpriseMachineConfigSuggestion) {
    window.show(Screen.ProposeEnterpriseConfig(proposal))
}
