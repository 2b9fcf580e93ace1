/*
 * Gives a composable the leftover IDE directories model from toolboxAppViewManager held in a
 * SingleStateFlow, with no coroutine scope needed.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel

import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesSingleFlow(private val toolboxUi: ToolboxUi) {
    /**
     * With no remember, each recomposition fetches the model again and wraps it in a new flow.
     */
    @Composable
    operator fun invoke(): StateFlow<LeftoverIDEDirectoriesViewModel> = SingleStateFlow(
        toolboxUi.toolboxAppViewManager.leftoverIDEDirectories()
    )
}
