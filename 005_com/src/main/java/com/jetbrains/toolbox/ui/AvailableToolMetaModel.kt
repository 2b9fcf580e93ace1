/*
 * Builds a state flow that is already in the Success state and holds the metadata
 * toolboxUi.toolViewManager returns for the tool id of the current Screen.NewAvailableTool.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

internal class AvailableToolMetaModel(
    private val toolboxUi: ToolboxUi,
    private val currentScreen: Screen
) {
    /**
     * Nothing is remembered, so each call queries toolViewManager again and wraps the result in a
     * new flow.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        return SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.availableToolMeta((currentScreen as Screen.NewAvailableTool).toolId)
            )
        )
    }
}
