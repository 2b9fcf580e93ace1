/*
 * Gives a composable the flow of the leftover IDE directories model, built by
 * EnvironmentViewManager in the UI coroutine scope held by this class.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesFlow(private val uiCoroutineScope: CoroutineScope) {
    /**
     * A keyless remember creates the flow once per composition position, so later recompositions
     * get that flow back even if a different manager is passed.
     */
    @Composable
    operator fun invoke(envId: DevEnvironmentId, environmentViewManager: EnvironmentViewManager): StateFlow<LeftoverIDEDirectoriesViewModel> =
        remember { environmentViewManager.getLeftoverIDEDirectoriesModel(uiCoroutineScope) }
}
