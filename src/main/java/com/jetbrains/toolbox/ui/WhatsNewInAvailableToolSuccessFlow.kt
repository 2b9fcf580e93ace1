/*
 * Wraps the what's-new view model that toolViewManager returns for the screen's distributionId in
 * a Success state inside a SingleStateFlow, giving a loaded model without a coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

import kotlinx.coroutines.flow.StateFlow

class WhatsNewInAvailableToolSuccessFlow(private val toolboxUi: ToolboxUi, private val currentScreen: Screen) {
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
        // The screen must be Screen.WhatsNewInAvailableTool or the cast throws; since nothing is
        // remembered, each recomposition calls toolViewManager again.
        return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
            toolboxUi.toolViewManager.getWhatsNewInAvailableToolViewModel(
                (currentScreen as Screen.WhatsNewInAvailableTool).distributionId
            )
        ))
    }
}
