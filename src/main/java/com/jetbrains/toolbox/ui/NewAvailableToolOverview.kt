/*
 * Shows the available-tools Overview, pairing the tool's model with the selected-tab state of the
 * current screen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ToolboxWindowContent].
 *
 */
@Composable
fun NewAvailableToolOverview(model: AvailableToolMetaViewModel, currentScreen: Screen) {
    // The cast throws unless currentScreen is a Screen.NewAvailableTool.
    Overview(model, (currentScreen as Screen.NewAvailableTool).observableSelectedTab)
}
