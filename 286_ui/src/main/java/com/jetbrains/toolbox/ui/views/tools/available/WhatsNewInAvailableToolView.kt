/*
 * Renders the what's-new screen for a tool that is not yet installed, reading its data from the
 * view model's state. If that state or its whatsNew is null, the screen navigates away and draws
 * nothing. Otherwise it shows the whatsNew content, with an install footer when install is
 * present. The install button logs a usage counter, then calls the view model's install.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

@Composable
fun WhatsNewInAvailableToolView(screen: Screen.WhatsNewInAvailableTool, viewModel: WhatsNewInAvailableToolViewModel) {
  val viewState = viewModel.state.collectAsState().value

  // This check runs before the view is built, so a null state or whatsNew never reaches the layout
  // below.
  if (viewState?.whatsNew == null) {
    NavigateBackEffect()
    return
  }

  CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
    View(screen) {
      val navigator = LocalNavigator.current
      val state = viewModel.state.collectAsState().value ?: run {
        LaunchedEffect(Unit) {
          navigator.navigateBack()
        }
        return@View
      }

      val whatsNew = state.whatsNew
      val install = state.install

      val statistics = LocalStatisticsManager.current
      if (whatsNew == null) {
        // The Unit key makes this effect run once, removing the last two entries from the
        // navigation list.
        LaunchedEffect(Unit) {
          navigator.navigate {
            it.dropLast(2)
          }
        }
        return@View
      }
      // The footer is null when install is null.
      section.fill(footer = install?.let {
        {
          ToolInstallFooter(it, { distributionId, uiGenerator ->
            statistics.logger.logVararg(Fus.Counters.UI.whatsNew) {
              action = FusEnums.UIAction.INSTALL
              generator = uiGenerator
              tool = distributionId.toolId
              build = distributionId.buildNumber
            }

            viewModel.install()
          }, viewModel::dismissWhatsNew)
        }
      }) {
        WhatsNew(whatsNew)
      }
    }
  }
}
