/*
 * Builds the What's New view model for an installed tool through the tool view manager. It wraps
 * the model in a state flow already in the success state, so it has the same type as the
 * manager-loaded flows.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

import kotlinx.coroutines.flow.StateFlow

/**
 * Provides a ViewModel for displaying "What's New" information about an installed tool.
 */
class WhatsNewInInstalledToolModel(private val ui: ToolboxUi, private val currentScreen: Screen) {

    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
        // Because remember has no keys, the view model is created on the first composition and
        // kept after that.
        return remember {
            // A ClassCastException is thrown unless the current screen is
            // Screen.WhatsNewInInstalledTool.
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolViewManager.getWhatsNewInInstalledToolViewModel(
                        (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
                        currentScreen.displayForUpdate
                    )
                )
            )
        }
    }
}
