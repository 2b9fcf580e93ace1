/*
 * Builds, during composition, the model-state flow for a screen that shows an available tool. The
 * environment view manager does the work inside the coroutine scope given at construction.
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

class AvailableToolMetaLookupModel(
    private val currentScreen: Screen,
    private val computationScope: CoroutineScope
) :
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
    @Composable
    override fun invoke(
        environmentId: DevEnvironmentId,
        manager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        // With no keys, the flow is built only on the first composition at this call site, and
        // every recomposition returns that same flow.
        return remember {
            // The cast requires a Screen.NewAvailableTool, and it smart-casts currentScreen so
            // toolName can be read on the next line without a second cast.
            manager.getAvailableToolMetaView(
                (currentScreen as Screen.NewAvailableTool).toolId,
                currentScreen.toolName,
                computationScope
            )
        }
    }
}
