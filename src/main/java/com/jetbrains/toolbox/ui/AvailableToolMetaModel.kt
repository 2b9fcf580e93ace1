/*
 * Produces an already-resolved model-state flow for a screen that shows an available tool. The
 * view model comes synchronously from the tool view manager rather than through a coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel

import kotlinx.coroutines.flow.StateFlow

class AvailableToolMetaModel(private val currentScreen: Screen, private val ui: ToolboxUi) :
    @Composable () -> StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {

    @Composable
    override fun invoke(): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        // This cast makes invoke throw ClassCastException whenever currentScreen is not
        // Screen.NewAvailableTool.
        val toolId = (currentScreen as Screen.NewAvailableTool).toolId
        val toolName = currentScreen.toolName
        // Keying on toolId and toolName rebuilds the flow when another screen's values reach this
        // call site; while they stay equal, recompositions reuse the remembered flow.
        return remember(toolId, toolName) {
            // The view model goes straight into Success, and no loading or other intermediate
            // state is created here.
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolViewManager.availableToolMeta(
                        currentScreen.toolId,
                        currentScreen.toolName
                    )
                )
            )
        }
    }
}
