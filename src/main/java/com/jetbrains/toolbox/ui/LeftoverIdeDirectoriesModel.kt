/*
 * Gets the leftover IDE directories model-state flow from the environment view manager passed to
 * invoke, handing it the coroutine scope given at construction.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesModel(private val computationScope: CoroutineScope) :
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> {

    @Composable
    override fun invoke(
        environmentId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> =
        remember { environmentViewManager.getLeftoverIDEDirectoriesModel(computationScope) }
}
