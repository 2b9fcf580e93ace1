/*
 * Places the current-screen content inside WithBackgroundColors, between the scaffold and the
 * screen rendering.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WithBackgroundColors

@Composable
internal fun ToolboxWindowPaddedContent(toolboxUi: ToolboxUi) {
  WithBackgroundColors {
    ToolboxWindowBackgroundContent(toolboxUi)
  }
}
