package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class AvailableToolMetaFlow(
    private val currentScreen: Screen,
    private val uiCoroutineScope: CoroutineScope
) {

    @Composable
    operator fun invoke(
        devEnvId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        // This is remembered without keys, so the first flow is kept and a later
        // environmentViewManager is ignored. The cast throws ClassCastException unless
        // currentScreen is Screen.NewAvailableTool.
        return remember {
            environmentViewManager.getAvailableToolMetaView(
                (currentScreen as Screen.NewAvailableTool).toolId,
                currentScreen.toolName,
                uiCoroutineScope
            )
        }
    }
}
