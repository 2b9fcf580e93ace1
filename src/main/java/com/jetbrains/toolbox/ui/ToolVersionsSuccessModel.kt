/*
 * Wraps the tool versions view model for a new-tool-versions screen in a state flow that starts in
 * the success state. Callers can then consume it like models that load asynchronously.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

import kotlinx.coroutines.flow.StateFlow

/**
 * Composable function that provides the [ToolVersionsViewModel] for the new tool versions screen.
 */
class ToolVersionsSuccessModel(
    private val currentScreen: Screen,
    private val ui: ToolboxUi
) {

    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
        // Throws ClassCastException unless the screen is Screen.NewToolVersions; the smart cast
        // lets the next line read toolName.
        val id = (currentScreen as Screen.NewToolVersions).toolId
        val name = currentScreen.toolName
        // Keyed on id and name, so the view model is fetched again only when one of them changes.
        return remember(id, name) {
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolViewManager.getToolVersionsViewModel(id, name)
                )
            )
        }
    }
}
