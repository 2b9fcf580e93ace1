/*
 * Draws one available-tool row for each entry of the filtered list. Each row is keyed by tool id,
 * so Compose keeps its state with that tool when entries are added, removed or reordered. All rows
 * read the same toggling flag and pass reveal and install actions to the tools list view model.
 * After an install request, onToolInstalling is called.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.traversal.traversalTarget

@Composable
internal fun ToolsListAvailableItems(
    filteredAvailableTools: List<AvailableToolViewState>,
    onboardingViewModel: OnboardingViewModel,
    togglingState: MutableState<Boolean>,
    toolsListViewModel: ToolsListViewModel,
    onToolInstalling: () -> Unit
) {
    // The index only picks the separator: the row at idx 0 gets none and every later row gets one.
    filteredAvailableTools.forEachIndexed { idx, toolState ->
        key(toolState.toolId) {
            AvailableTool(
                onboardingViewModel = onboardingViewModel,
                tool = toolState,
                togglingGroup = togglingState.value,
                separator = idx > 0,
                modifier = Modifier.traversalTarget(focusable = true),
                onRevealed = {
                    toolsListViewModel.revealed(toolState.toolId)
                }
            ) {
                toolsListViewModel.install(
                    toolState.toolId,
                    toolState.name,
                    toolState.stableVersionName,
                    toolState.latestBuildNumber
                )
                // Runs after the install request is made, so the caller reacts once the install
                // has started.
                onToolInstalling()
            }
        }
    }
}
