/*
 * Wraps the installed-tool metadata that toolboxUi.toolViewManager returns for the current
 * screen's channel id in a state flow that starts in the Success state.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import kotlinx.coroutines.flow.StateFlow

internal class InstalledToolMetaModel(
    private val toolboxUi: ToolboxUi,
    private val currentScreen: Screen
) {

    /**
     * The cast throws ClassCastException unless currentScreen is Screen.InstalledToolMeta. With no
     * remember, each call asks toolViewManager again.
     */
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
        return SingleStateFlow(
            EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.installedToolMeta(
                    (currentScreen as Screen.InstalledToolMeta).data.channelId
                )
            )
        )
    }
}
