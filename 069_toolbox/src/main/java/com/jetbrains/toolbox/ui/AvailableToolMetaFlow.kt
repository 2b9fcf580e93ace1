/*
 * Gives a composable the state flow of an available tool's meta view, built by
 * EnvironmentViewManager from the toolId and toolName of the current screen, which must be
 * Screen.NewAvailableTool, in the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    /**
     * A keyless remember builds the flow on first composition and returns that same flow on each
     * recomposition; a screen of another type makes the cast throw ClassCastException.
     */
    @Composable
    operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
        remember { environmentViewManager.getAvailableToolMetaView(
            (currentScreen as Screen.NewAvailableTool).toolId,
            (currentScreen as Screen.NewAvailableTool).toolName,
            uiCoroutineScope
        ) }
}
