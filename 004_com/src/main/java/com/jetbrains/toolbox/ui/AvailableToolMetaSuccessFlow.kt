/*
 * Wraps the metadata view model for currentScreen's tool, read directly from
 * toolboxUi.toolViewManager, in a flow that starts in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaSuccessFlow(
  private val toolboxUi: ToolboxUi,
  private val currentScreen: Screen
) {
  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    // Not remembered, so each recomposition looks the model up again and makes a new flow. The
    // cast throws unless currentScreen is Screen.NewAvailableTool.
    val state = SingleStateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>>(
      EnvironmentViewManager.ModelState.Success(
        model = toolboxUi.toolViewManager.availableToolMeta(
          (currentScreen as Screen.NewAvailableTool).toolId
        )
      )
    )
    return state
  }
}
