/*
 * Gives the what's-new screen for an available tool a remembered flow that holds a Success state.
 * The tool view manager builds its view model synchronously from the screen's distribution id.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

import kotlinx.coroutines.flow.StateFlow

class WhatsNewInAvailableToolModel(private val ui: ToolboxUi, private val currentScreen: Screen) :
    @Composable () -> StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {

    @Composable
    override fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> =
        remember {
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolViewManager.getWhatsNewInAvailableToolViewModel(
                        (currentScreen as Screen.WhatsNewInAvailableTool).distributionId
                    )
                )
            )
        }
}
