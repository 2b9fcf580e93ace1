/*
 * Gives a composable the state flow of a tool's versions view, built by
 * EnvironmentViewManager.getAvailableVersionView from the toolId and toolName of a
 * Screen.NewToolVersions screen in the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class ToolVersionsFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    /**
     * The keyless remember keeps the first flow for the life of this composition position; a
     * screen that is not NewToolVersions makes either cast throw ClassCastException.
     */
    @Composable
    operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>>
        = remember { environmentViewManager.getAvailableVersionView(
            (currentScreen as Screen.NewToolVersions).toolId,
            (currentScreen as Screen.NewToolVersions).toolName,
            uiCoroutineScope
        ) }
}
