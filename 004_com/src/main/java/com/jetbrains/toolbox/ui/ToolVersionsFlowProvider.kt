/*
 * Gives the tool versions screen a state flow of its versions view model, which the environment
 * view manager builds in computationScope from the tool id and name held by currentScreen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class ToolVersionsFlowProvider(
  private val currentScreen: Screen,
  private val computationScope: CoroutineScope
) {
  @Composable
  operator fun invoke(
    environmentID: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager
  ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
    // Keyless remember calls getAvailableVersionView once per composition site and returns that
    // flow on every recomposition. The casts throw unless currentScreen is Screen.NewToolVersions.
    val state = remember {
      environmentViewManager.getAvailableVersionView(
        toolId = (currentScreen as Screen.NewToolVersions).toolId,
        toolName = (currentScreen as Screen.NewToolVersions).toolName,
        scope = computationScope
      )
    }
    return state
  }
}
