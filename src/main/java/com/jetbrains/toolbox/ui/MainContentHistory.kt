package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.WideModeSidebar

/**
 * The window's content below the history navigation. The wide window shows the sidebar beside the
 * screen body while the current screen allows navigation; otherwise only the body is shown.
 */
@Composable
internal fun MainContentHistory(wideMode: Boolean, ui: ToolboxUi, currentScreen: State<Screen>) {
  if (currentScreen.value.allowNavigation && wideMode) {
    Row {
      WideModeSidebar(
        remember { ui.providerViewManager.providersListView() },
        remember { ui.toolboxAppViewManager.selfUpdateViewModel() },
      )
      ui.MainScreenBody()
    }
  }
  else {
    ui.MainScreenBody()
  }
}
