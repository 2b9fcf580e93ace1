/*
 * Wraps the what's-new view model that toolboxUi.toolViewManager returns for the current screen's
 * distribution id in a state flow that starts in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.flow.StateFlow

internal class WhatsNewInAvailableToolModel(
    private val toolboxUi: ToolboxUi,
    private val currentScreen: Screen
) {

    /**
     * Works only while currentScreen is Screen.WhatsNewInAvailableTool, since otherwise the cast
     * throws. Nothing is cached, so each call queries toolViewManager again.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
        return SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.getWhatsNewInAvailableToolViewModel(
                    (currentScreen as Screen.WhatsNewInAvailableTool).distributionId
                )
            )
        )
    }
}
