/*
 * Renders Overview for an available tool, with the selected tab taken from the current screen.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl as LocalAvailableToolMetaViewModel

@Composable
fun NewAvailableToolContent(it: LocalAvailableToolMetaViewModel, currentScreen: Screen)
{
    // The current screen must be Screen.NewAvailableTool, or this cast throws.
    Overview(it, (currentScreen as Screen.NewAvailableTool).observableSelectedTab)
}
