/*
 * Wraps the installed tool meta that toolViewManager returns for the channelId in the screen's
 * data in a Success state inside a SingleStateFlow.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import kotlinx.coroutines.flow.StateFlow

class InstalledToolMetaSuccessFlow(private val toolboxUi: ToolboxUi, private val currentScreen: Screen) {
    @Composable
    operator fun invoke(): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
            // Only the channelId of Screen.InstalledToolMeta data is used here; the cast throws
            // for other screens, and with no remember each recomposition repeats the lookup and
            // makes a new flow.
            return SingleStateFlow(EnvironmentViewManager.ModelState.Success(
                toolboxUi.toolViewManager.installedToolMeta((currentScreen as Screen.InstalledToolMeta).data.channelId)
            ))
        }
    }
