/*
 * Gives the what's-new screen for an installed tool a state flow of its view model, built by the
 * environment view manager in computationScope from the channel id and displayForUpdate flag held
 * by currentScreen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class WhatsNewInInstalledFlowProvider(
  private val currentScreen: Screen,
  private val computationScope: CoroutineScope
) {
  @Composable
  operator fun invoke(
    environmentID: DevEnvironmentId,
    environmentViewManager: EnvironmentViewManager
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
    // Keyless remember builds the flow on first composition only and returns it on later
    // recompositions. Both casts throw unless currentScreen is Screen.WhatsNewInInstalledTool.
    val state = remember {
      environmentViewManager.getWhatsNewInInstalledToolViewModel(
        (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
        (currentScreen as Screen.WhatsNewInInstalledTool).displayForUpdate,
        scope = computationScope
      )
    }
    return state
  }
}
