/*
 * Gives the available-tool metadata screen a state flow of its view model, which the environment
 * view manager builds in computationScope from the tool id and name held by currentScreen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaFlowProvider(
  private val currentScreen: Screen,
  private val computationScope: CoroutineScope
) {
  @Composable
  operator fun invoke(
    environmentID: DevEnvironmentId,
    manager: EnvironmentViewManager
  ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    // Keyless remember builds the flow on first composition only, and recompositions return it
    // unchanged. The casts below throw unless currentScreen is Screen.NewAvailableTool.
    val state = remember {
      manager.getAvailableToolMetaView(
        toolId = (currentScreen as Screen.NewAvailableTool).toolId,
        toolName = (currentScreen as Screen.NewAvailableTool).toolName,
        scope = computationScope
      )
    }
    return state
  }
}
