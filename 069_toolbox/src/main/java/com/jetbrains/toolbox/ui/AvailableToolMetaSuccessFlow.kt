/*
 * Wraps the available tool meta that toolViewManager returns for the screen's toolId in a Success
 * state held by a SingleStateFlow, so callers read it like a loaded model.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaSuccessFlow(private val toolboxUi: ToolboxUi, private val currentScreen: Screen) {
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        // Nothing is remembered, so each recomposition asks toolViewManager again and builds a new
        // flow; the cast throws unless the screen is Screen.NewAvailableTool.
        return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
            toolboxUi.toolViewManager.availableToolMeta((currentScreen as Screen.NewAvailableTool).toolId)
        ))
    }
}
