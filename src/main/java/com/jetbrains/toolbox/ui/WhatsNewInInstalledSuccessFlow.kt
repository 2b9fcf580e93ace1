/*
 * Wraps the installed tool's what's-new view model, read directly from toolboxUi.toolViewManager
 * with the channel id and displayForUpdate flag from currentScreen, in a flow that starts in the
 * Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.flow.StateFlow

class WhatsNewInInstalledSuccessFlow(
  private val toolboxUi: ToolboxUi,
  private val currentScreen: Screen
) {
  @Composable
  operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
    // With no remember, every recomposition makes a new flow and repeats the lookup. The first
    // cast smart-casts the private val currentScreen, so displayForUpdate is read without a second
    // cast.
    return SingleStateFlow(
      EnvironmentViewManager.ModelState.Success(
        toolboxUi.toolViewManager.getWhatsNewInInstalledToolViewModel(
          (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
          currentScreen.displayForUpdate
        )
      )
    )
  }
}
