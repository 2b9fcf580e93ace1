/*
 * Shows the navigator's current screen and recomposes whenever the navigator moves to another one.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

@Composable
internal fun BoxScope.ToolboxWindowBackgroundContent(toolboxUi: ToolboxUi) {
  val saveableStateHolder = rememberSaveableStateHolder()
  val currentScreen = toolboxUi.navigator.current.collectAsState().value
  // Keying by screen id keeps each screen's saved UI state, restoring it when the user returns.
  saveableStateHolder.SaveableStateProvider(currentScreen.id) {
    ToolboxWindowScreenContent(currentScreen, toolboxUi)
  }
}
