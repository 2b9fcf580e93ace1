/*
 * Turns a pair of previous and new global modal UI states into navigation. Each new state builds a
 * Screen and shows it in every navigable window, in the tray widget, or in both, while a return to
 * Normal sends every window back. Failures are logged and swallowed.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.TrayWidget
import org.tinylog.kotlin.Logger

/**
 * Reacts to a global state change and performs actions in the UI if needed.
 */
internal suspend fun handleUiModalStateChange(
  navigableWindows: NavigableWindowsPool,
  trayWidget: TrayWidget,
  pair: Pair<UIModalState, UIModalState>,
) {
  val (previousState, state) = pair
  Logger.info("Global UI state change $previousState -> $state")
  try {
    when (state) {
      // back(true) runs only when leaving a non-Normal state, so a repeated Normal state leaves
      // windows untouched.
      UIModalState.Normal -> if (previousState != UIModalState.Normal) {
        navigableWindows.performOnAll { it.back(true) }
      }

      is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(
        state.configUrl,
        state.cwmConnectionAfterJoin
      ).let {
        // The same screen instance is opened in every window and then in the tray widget.
        navigableWindows.performOnAll { window -> window.navigate(it) }
        trayWidget.showTrayWidget(it)
      }

      is UIModalState.FeedjetItem -> trayWidget.showTrayWidget(
        Screen.ProposeInstall(state.toolBuild, state.channelId?.let(::ChannelId))
      )


      is UIModalState.LicenseAgreement -> navigableWindows.performOnAll {
        // A new Screen is built inside the lambda, so each window gets its own instance, unlike
        // the shared enterprise-config screen.
        it.navigate(Screen.LicenseAgreement(state.licenseAgreement, state.toolName))
      }

      is UIModalState.Progress -> navigableWindows.performOnAll {
        it.navigate(Screen.ModalAction(state.message))
      }

      is UIModalState.UnhandledError -> trayWidget.showTrayWidget(
        Screen.UnhandledError(state.error)
      )
    }
  } catch (e: Exception) {
    // Any Exception is only logged at debug level, so a failed switch never reaches the caller.
    Logger.debug(e, "Failed to switch window state")
  }
}
