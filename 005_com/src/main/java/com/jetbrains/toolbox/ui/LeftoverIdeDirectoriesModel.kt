/*
 * Gives a composable the leftover IDE directories flow that environmentViewManager builds in the
 * UI coroutine scope held by this class.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

internal class LeftoverIdeDirectoriesModel(private val uiCoroutineScope: CoroutineScope) {

    @Composable
    operator fun invoke(
        devEnvId: DevEnvironmentId,
        environmentViewManager: EnvironmentViewManager
    ): StateFlow<LeftoverIDEDirectoriesViewModel> {
        // Remembered without keys, so the flow from the first composition is kept, and a different
        // environmentViewManager passed later is not used.
        return remember {
            environmentViewManager.getLeftoverIDEDirectoriesModel(uiCoroutineScope)
        }
    }
}
