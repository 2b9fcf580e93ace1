/*
 * Wraps the leftover IDE directories view model from toolboxUi.toolboxAppViewManager in a state
 * flow. Nothing is remembered, so the manager is queried again on each call.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.flow.StateFlow

internal class LeftoverIdeDirectoriesFlow(private val toolboxUi: ToolboxUi) {

    @Composable
    operator fun invoke(): StateFlow<LeftoverIDEDirectoriesViewModel> {
        return SingleStateFlow(
            toolboxUi.toolboxAppViewManager.leftoverIDEDirectories()
        )
    }
}
