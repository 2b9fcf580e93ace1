/*
 * Puts the leftover IDE directories view model from the toolbox app view manager in a Success
 * state, inside a flow remembered across recompositions. No environment or coroutine scope is
 * involved.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel

import kotlinx.coroutines.flow.StateFlow

class LeftoverIdeDirectoriesAppModel(private val ui: ToolboxUi) :
    @Composable () -> StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> {

    @Composable
    override fun invoke(): StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> =
        remember {
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ui.toolboxAppViewManager.leftoverIDEDirectories()
                )
            )
        }
}
