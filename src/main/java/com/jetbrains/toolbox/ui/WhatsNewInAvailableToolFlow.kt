/*
 * Gets a state flow for the release notes view model of an available tool from the environment
 * view manager. It uses the distribution id and tool name from the current screen and runs the
 * model's work in the given computation scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Class for providing a ViewModel with the release notes (What's New) of an available tool.
 */
class WhatsNewInAvailableToolFlow(
    private val currentScreen: Screen,
    private val computationScope: CoroutineScope
) {

    @Composable
    operator fun invoke(
        environmentId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
        // Because remember has no keys, the same flow stays in use while the composable stays in
        // the composition.
        return remember {
            // The cast throws unless the screen is Screen.WhatsNewInAvailableTool, and the smart
            // cast then gives access to toolName.
            environmentViewManager.getWhatsNewInAvailableToolViewModel(
                (currentScreen as Screen.WhatsNewInAvailableTool).distributionId,
                currentScreen.toolName,
                computationScope
            )
        }
    }
}
