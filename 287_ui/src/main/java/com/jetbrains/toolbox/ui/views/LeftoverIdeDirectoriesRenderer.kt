/*
 * Shows the leftover IDE directories screen in a narrow and a wide layout, which share one setup
 * that gets the view model through renderRemoteEnvironmentModel. The setup collects the model's
 * state and remembers which tool, or whether all tools, are waiting for deletion. The layouts only
 * ask for a deletion, and a confirmation dialog then calls the model's clean methods.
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
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.wide.LeftoverIdeDirectoriesPage
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

internal class LeftoverIdeDirectoriesRenderer(
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.LeftoverIDEDirectories> {

    /**
     * Both render entry points go through WithViewModel and differ only in the layout composable
     * they pass.
     */
    @Composable
    override fun render(data: Screen.LeftoverIDEDirectories) = WithViewModel(data) { model, state, onDelete, onDeleteAll ->
        LeftoverIdeDirectoriesView(data, model, state, onDelete, onDeleteAll)
    }

    @Composable
    override fun renderWide(data: Screen.LeftoverIDEDirectories) = WithViewModel(data) { model, state, onDelete, onDeleteAll ->
        LeftoverIdeDirectoriesPage(data, model, state, onDelete, onDeleteAll)
    }

    @Composable
    private fun WithViewModel(
        data: Screen.LeftoverIDEDirectories,
        layout: @Composable (LeftoverIDEDirectoriesViewModel, LeftoverIDEDirectoriesViewState?, onDelete: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit, onDeleteAll: () -> Unit) -> Unit
    ) {
        val toolboxAppViewManager = LocalToolboxAppViewManager.current

        // The cast smart-casts data so it can be passed as the screen argument below, and it
        // throws if the screen is not a RemoteEnvironmentScreen.
        data as Screen.RemoteEnvironmentScreen
        // The lambdas are wrapped in remember so the same instances survive recomposition, and
        // noEnvState is rebuilt only when toolboxAppViewManager changes.
        renderRemoteEnvironmentModel(
            screen = data,
            environmentViewManagerFactory = environmentViewManagerFactory,
            snackbarManager = snackbarManager,
            noEnvState = remember(toolboxAppViewManager) { { toolboxAppViewManager.leftoverIDEDirectories() } },
            environmentViewModel = remember { { viewManager, scope -> viewManager.getLeftoverIDEDirectoriesModel(scope) } },
            screenTitle = data.title
        ) { model ->
            val state by model.state.collectAsState()
            // Null means no single-tool dialog is shown, and the onDelete callback opens the
            // dialog by storing a tool here.
            var confirmDeleteState by remember { mutableStateOf<LeftoverIDEDirectoriesViewState.ToolWithInfo?>(null) }
            var confirmDeleteAllState by remember { mutableStateOf(false) }
            layout(model,
                state,
                remember { { confirmDeleteState = it } },
                remember { { confirmDeleteAllState = true } })

            // The confirm callback is keyed on model and tool, so a different tool gets a fresh
            // lambda, and dismissing resets the state to null.
            confirmDeleteState?.let { toolWithInfo ->
                ConfirmDeleteDialog(
                    toolWithInfo,
                    remember(model, toolWithInfo) { { model.cleanLeftoverDirectories(toolWithInfo.tool, it) } },
                    remember { { confirmDeleteState = null } }
                )
            }

            // A null state, meaning nothing has loaded yet, gives the dialog an empty tool list.
            if (confirmDeleteAllState) {
                ConfirmDeleteAllDialog(
                    state?.tools ?: emptyList(),
                    remember(model) { { model.cleanAllLeftoverDirectories((it)) } },
                    remember { { confirmDeleteAllState = false } }
                )
            }
        }
    }
}
