/*
 * Passes the loading flag, the tools list state and the progress text holder to
 * ToolsListTabContent, renaming toolsList to toolsListModelViewState.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
fun ToolsListTabHost(
  isLoading: Boolean,
  toolsList: State<ToolsListViewModel>,
  progressStatus: MutableState<String>
) {
  ToolsListTabContent(
    isLoading = isLoading,
    toolsListModelViewState = toolsList,
    progressStatus = progressStatus
  )
}
