/*
 * Gives the installed-tool details screen a model-state flow whose view model is looked up
 * synchronously by the channel id in the screen's data.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import kotlinx.coroutines.flow.StateFlow

class InstalledToolMetaModel(private val ui: ToolboxUi, private val currentScreen: Screen) :
    @Composable () -> StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {

    @Composable
    override fun invoke(): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> =
        remember {
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolViewManager.installedToolMeta(
                        (currentScreen as Screen.InstalledToolMeta).data.channelId
                    )
                )
            )
        }
}
