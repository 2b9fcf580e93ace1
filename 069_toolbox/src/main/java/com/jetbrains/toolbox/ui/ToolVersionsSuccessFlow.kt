/*
 * Wraps the versions view model that toolViewManager returns for the screen's toolId in a Success
 * state inside a SingleStateFlow, giving an already loaded model.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

import kotlinx.coroutines.flow.StateFlow

class ToolVersionsSuccessFlow(private val toolboxUi: ToolboxUi, private val currentScreen: Screen) {
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
        // Not remembered: each recomposition builds a new flow and a new lookup; the screen must
        // be Screen.NewToolVersions or the cast throws.
        return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
            toolboxUi.toolViewManager.getToolVersionsViewModel((currentScreen as Screen.NewToolVersions).toolId)
        ))
    }
}
