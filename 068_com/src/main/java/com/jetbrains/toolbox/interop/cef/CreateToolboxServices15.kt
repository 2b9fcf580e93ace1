/*
 * Shows the window on the ProposeEnterpriseConfig screen, which carries the given enterprise
 * machine config suggestion; invoke is suspend, so it must be called from a coroutine.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.demo.ToolboxWindow
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

import com.jetbrains.toolbox.ui.navigation.Screen

internal class CreateToolboxServices15(private val window: ToolboxWindow) {
    suspend operator fun invoke(params: ToolboxEnterpriseMachineConfigSuggestion) {
        window.show(Screen.ProposeEnterpriseConfig(params))
    }
}
