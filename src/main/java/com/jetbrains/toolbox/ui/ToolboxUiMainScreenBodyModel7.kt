/*
 * Gets a state flow for an installed tool's What's New view model from the environment view
 * manager. It passes the channel and update flag from the current screen, and the model's work
 * runs in the given computation scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides a ViewModel for displaying "What's New" information about an installed tool.
 */
class ToolboxUiMainScreenBodyModel7(
    private val currentScreen: Screen,
    private val computationScope: CoroutineScope
) {

    @Composable
    operator fun invoke(
        environmentId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
        // Because remember has no keys, the flow is built once and stays the same even if the
        // screen or arguments change.
        return remember {
            // The cast throws unless the screen is Screen.WhatsNewInInstalledTool; the manager's
            // flow reports whatever state it holds.
            environmentViewManager.getWhatsNewInInstalledToolViewModel(
                (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
                currentScreen.displayForUpdate,
                computationScope
            )
        }
    }
}
