/*
 * Passes fromIndex and toIndex to the view model unchanged, with no bounds checking here.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

fun reorderTools(toolsListViewModel: ToolsListViewModel, fromIndex: Int, toIndex: Int) {
    toolsListViewModel.reorderTools(fromIndex, toIndex)
}
