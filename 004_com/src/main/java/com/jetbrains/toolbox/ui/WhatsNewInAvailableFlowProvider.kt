/*
 * Gives the what's-new screen for an available tool a state flow of its view model, built by the
 * environment view manager in computationScope from the distribution id and tool name held by
 * currentScreen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class WhatsNewInAvailableFlowProvider(
  private val currentScreen: Screen,
  private val computationScope: CoroutineScope
) {
  @Composable
  operator fun invoke(
    environmentID: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
    // Keyless remember runs getWhatsNewInAvailableToolViewModel on first composition only and
    // reuses its flow afterwards. The casts throw unless currentScreen is
    // Screen.WhatsNewInAvailableTool.
    val state = remember {
      environmentViewManager.getWhatsNewInAvailableToolViewModel(
        distributionId = (currentScreen as Screen.WhatsNewInAvailableTool).distributionId,
        updatedToolName = (currentScreen as Screen.WhatsNewInAvailableTool).toolName,
        scope = computationScope
      )
    }
    return state
  }
}
