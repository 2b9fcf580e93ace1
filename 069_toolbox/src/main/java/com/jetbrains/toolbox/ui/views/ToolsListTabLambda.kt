/*
 * Callable composable object that forwards a loading flag and two state holders straight to
 * ToolsListTabContent, without wrapping them in an Island.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ToolsListTabLambda(
    val isLoading: Boolean,
    val toolsListState: State<ToolsListViewModel>,
    val progressStatusState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ToolsListTabContent(
            isLoading = isLoading,
            toolsListState = toolsListState,
            progressStatusState = progressStatusState,
        )
    }
}
