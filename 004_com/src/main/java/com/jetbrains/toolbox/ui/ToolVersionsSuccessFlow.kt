/*
 * Wraps the versions view model for currentScreen's tool, taken directly from
 * toolboxUi.toolViewManager, in a flow that starts in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.flow.StateFlow

class ToolVersionsSuccessFlow(
  private val toolboxUi: ToolboxUi,
  private val currentScreen: Screen
) {
  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
    // Built without remember, so each recomposition repeats the lookup and returns a new flow. The
    // cast throws for any screen other than Screen.NewToolVersions.
    val state = SingleStateFlow(
      EnvironmentViewManager.ModelState.Success(
        model = toolboxUi.toolViewManager.getToolVersionsViewModel(
          (currentScreen as Screen.NewToolVersions).toolId
        )
      )
    )
    return state
  }
}
