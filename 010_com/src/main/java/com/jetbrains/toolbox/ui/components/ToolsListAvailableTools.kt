/*
 * Draws the filtered available tools as a list of AvailableTool items inside withSubcomposition,
 * passing each item's reveal and install actions to ToolsListViewModel. Every item reads the same
 * togglingState, so all items show the same in-progress flag at once. An install sends the tool's
 * id, name, stable version name and latest build number to the view model, then calls
 * onToolInstalling.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.traversal.traversalTarget

internal class ToolsListAvailableTools(
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val togglingState: MutableState<Boolean>,
    private val toolsListViewModel: ToolsListViewModel,
    private val onToolInstalling: () -> Unit
) {
    @Composable
    operator fun invoke(scope: CollapsibleColumnScope) {
        withSubcomposition(filteredAvailableTools) {
            // Only the first item has no separator: with three tools, the items at index 1 and 2
            // get separated = true.
            filteredAvailableTools.forEachIndexed { index, tool ->
                key(tool.toolId) {
                    AvailableTool(
                        tool,
                        inProgress = togglingState.value,
                        separated = index > 0,
                        modifier = Modifier.traversalTarget(revealOnFocus = true),
                        onReveal = {
                            toolsListViewModel.revealed(tool.toolId)//on reveal handling
                        },
                        onInstall = {
                            toolsListViewModel.install(
                                tool.toolId,
                                tool.name,
                                tool.stableVersionName,
                                tool.latestBuildNumber
                            )//install tool
                            onToolInstalling()//on tool installing
                        }
                    )
                }
            }
        }
    }
}
