package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class WhatsNewInInstalledToolFlow(
    private val currentScreen: Screen,
    private val uiCoroutineScope: CoroutineScope
) {

    @Composable
    operator fun invoke(
        devEnvId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
        // This is remembered without keys, so channelId and displayForUpdate are read once, on
        // first composition. A later environmentViewManager is ignored, and the cast throws unless
        // currentScreen is Screen.WhatsNewInInstalledTool.
        return remember {
            environmentViewManager.getWhatsNewInInstalledToolViewModel(
                (currentScreen as Screen.WhatsNewInInstalledTool).channelId,
                currentScreen.displayForUpdate,
                uiCoroutineScope
            )
        }
    }
}
