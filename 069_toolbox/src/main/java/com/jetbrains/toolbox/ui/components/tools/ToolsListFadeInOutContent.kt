/*
 * Renders the filtered available tools as a column of entries inside an animated visibility scope.
 * Each entry gets the view model's remote flag, the shared toggling state and the collected
 * license UI flag. Reveal and install actions go back to the view model by tool id. A launched
 * effect is keyed on the highlighted element and on the landing state.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.traversal.traversalTarget

/**
 * Instances serve where a composable AnimatedVisibilityScope lambda is expected, so the
 * constructor captures everything the content needs and invoke receives only the scope.
 */
class ToolsListFadeInOutContent(
    private val highlightedElement: HighlightedElement,
    private val toolsListViewModel: ToolsListViewModel,
    private val filteredAvailableTools: List<AvailableToolViewState>,
    private val onToolInstalling: () -> Unit,
    private val togglingState: MutableState<Boolean>,
    private val landOnAvailableTools: MutableState<Boolean>,
) : @Composable
  AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Collecting as state recomposes this content whenever the view model's license flag
        // emits.
        val licenseUIEnabled = toolsListViewModel.licenseUIEnabled.collectAsState()
        Column {
            // Keying by toolId ties each entry's composition state to its tool rather than its
            // list position, so filtering or reordering keeps state with the right tool.
            filteredAvailableTools.forEach { tool ->
                key(tool.toolId) {
                    // The install callback takes the unmanaged flag from its argument's first
                    // component. It passes that flag to install with the tool's id, name, stable
                    // version name and latest build number, then calls onToolInstalling.
                    AvailableTool(
                        available = tool,
                        isRemote = toolsListViewModel.isRemote,
                        togglingState = togglingState.isToggling(),
                        licenseManaged = licenseUIEnabled.isLicenseUiEnabled(),
                        modifier =
                            Modifier.traversalTarget(
                                isInitialElement = true
                            ),
                        onRevealed = { toolsListViewModel.revealed(tool.toolId) },
                        onInstall = { (isUnmanaged) ->
                            toolsListViewModel.install(
                                tool.toolId,
                                tool.name,
                                tool.stableVersionName,
                                tool.latestBuildNumber,
                                isUnmanaged
                            )
                            onToolInstalling()
                        }
                    )
                }
            }
        }

        LaunchedEffect(
            highlightedElement,
            landOnAvailableTools.landOnAvailableToolsEffect(highlightedElement)
        ) // restarts when highlightedElement changes
    }

    // Reading value during composition subscribes the caller, so a toggle change recomposes every
    // entry.
    private fun MutableState<Boolean>.isToggling() = value

    private fun State<Boolean>.isLicenseUiEnabled() = value
}
