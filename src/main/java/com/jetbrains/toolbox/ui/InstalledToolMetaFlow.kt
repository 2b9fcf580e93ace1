/*
 * Gives a composable the state flow of an installed tool's meta view, which EnvironmentViewManager
 * builds from the whole data of a Screen.InstalledToolMeta screen and the UI coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class InstalledToolMetaFlow(private val currentScreen: Screen, private val uiCoroutineScope: CoroutineScope) {
    /**
     * remember without keys returns the flow made on first composition on every recomposition, so
     * a changed screen or manager is not picked up; another screen type throws ClassCastException.
     */
    @Composable
    operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> =
        remember { environmentViewManager.getInstalledToolsMetaView(
            (currentScreen as Screen.InstalledToolMeta).data,
            uiCoroutineScope
        ) }
}
