/*
 * Supplies a tool's version list screen with a model-state flow. The environment view manager
 * builds the flow from the screen's tool id and name, inside the given coroutine scope.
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

class ToolVersionsModel(private val currentScreen: Screen, private val computationScope: CoroutineScope) :
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {

    @Composable
    override fun invoke(
        environmentId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
        remember {
            environmentViewManager.getAvailableVersionView(
                (currentScreen as Screen.NewToolVersions).toolId,
                currentScreen.toolName,
                computationScope
            )
        }
}
