/*
 * Renders the leftover IDE directories screen in a narrow and a wide layout through one shared
 * setup that gets the view model via renderRemoteEnvironmentModel and collects its state. Each
 * layout receives the model, the current state and two confirm callbacks. The callbacks only set
 * remembered flags, and the confirmation dialogs drawn after the layout call the view model's
 * cleanup methods.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.LeftoverIdeDirectoriesPage
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

class LeftoverIdeDirectoriesRenderer(
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.LeftoverIDEDirectories> {

    @Composable
    override fun render(data: Screen.LeftoverIDEDirectories) {
        // Both render paths use WithViewModel, so they differ only in which layout composable
        // receives the model, state and callbacks.
        WithViewModel(data) { model, state, confirmDeleteDirectories, confirmDeleteDirectoriesForAllTools ->
            LeftoverIdeDirectoriesView(data, model, state, confirmDeleteDirectories, confirmDeleteDirectoriesForAllTools)
        }
    }

    @Composable
    override fun renderWide(data: Screen.LeftoverIDEDirectories) {
        WithViewModel(data) { model, state, confirmDeleteDirectories, confirmDeleteDirectoriesForAllTools ->
            LeftoverIdeDirectoriesPage(data, model, state, confirmDeleteDirectories, confirmDeleteDirectoriesForAllTools)
        }
    }

    @Composable
    private fun WithViewModel(
        data: Screen.LeftoverIDEDirectories,
        layout: @Composable (LeftoverIDEDirectoriesViewModel,
                             state: LeftoverIDEDirectoriesViewState?,
                             confirmDeleteDirectories: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit,
                             confirmDeleteDirectoriesForAllTools: () -> Unit) -> Unit
    ) {
        val localToolboxAppViewManager = LocalToolboxAppViewManager.current
        // The screen must also be a Screen.RemoteEnvironmentScreen, or this cast throws; the two
        // lambdas pass on how to get the view model from the app view manager or the environment
        // manager.
        renderRemoteEnvironmentModel(data as Screen.RemoteEnvironmentScreen,
            environmentViewManagerFactory,
            snackbarManager,
            { localToolboxAppViewManager.leftoverIDEDirectories() },
            { manager, scope -> manager.getLeftoverIDEDirectoriesModel(scope) },
            data.title
        ) { vm ->
            val state by vm.state.collectAsState()
            // Remembered so a pending per-tool confirmation survives recomposition; null means no
            // per-tool dialog is shown.
            var confirmDeleteState: LeftoverIDEDirectoriesViewState.ToolWithInfo? by remember { mutableStateOf(null) }
            var confirmDeleteStateForAllTools: Boolean by remember { mutableStateOf(false) }
            // Confirm callbacks never delete anything themselves; they only open the matching
            // dialog below.
            layout(vm,
                state,
                { toolWithInfo -> confirmDeleteState = toolWithInfo },
                { confirmDeleteStateForAllTools = true }
            )
            // Display dialog
            confirmDeleteState?.let { toolWithInfo ->
                ConfirmDeleteDialog(
                    toolWithInfo,
                    { generator -> vm.cleanLeftoverDirectories(toolWithInfo.tool, generator) },
                    { confirmDeleteState = null }
                )
            }


            // Before the view model has emitted a state, state is null and the dialog receives an
            // empty tool list.
            if (confirmDeleteStateForAllTools) {
                val tools = state?.tools ?: emptyList()
                // Dismissing resets the flag, which removes the dialog on the next recomposition.
                ConfirmDeleteAllDialog(
                    tools,
                    vm::cleanAllLeftoverDirectories,
                    { confirmDeleteStateForAllTools = false }
                )
            }
        }
    }
}
