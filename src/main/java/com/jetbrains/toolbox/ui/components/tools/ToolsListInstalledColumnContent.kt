/*
 * Renders one reorderable group per installed tool, in list order, each holding the tool's row and
 * then its child tools' rows, and routes their actions to the view model and the callbacks passed
 * in. A launch of an enabled tool or child calls onToolLaunching at once, then runs the launch in
 * a coroutine on the given scope through ToolsListInternalUtils. A launch of a disabled one only
 * asks the view model to show an error. Installing an unmanaged tool calls the view model's
 * install and then onToolInstalling.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.ChildTool
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.traversal.traversalTarget

// Content of the reorderable column listing the installed tools and their child tools.
internal class ToolsListInstalledColumnContent(
    private val shownInstalledTools: List<InstalledToolViewState>,
    private val toolsListViewModel: ToolsListViewModel,
    private val isReorderingEnabled: Boolean,
    private val onToolLaunching: () -> Unit,
    private val scope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val onToolLaunched: () -> Unit,
    private val remoteEnvironmentId: DevEnvironmentId?,
    private val onToolInstalling: () -> Unit,
    private val currentlyOpening: Set<ChannelId>,
    private val uninstallToolChannelId: MutableState<ChannelId?>,
    private val continueUpdateChannelId: MutableState<ChannelId?>
) {

    /**
     * Composable entry point, so a caller writes content(scope) inside its column; the open-state
     * and reorder flag are the values given at construction.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Keying by channelId ties each group's composition state to its tool rather than to its
        // position, so reordering the list moves state along with the rows.
        shownInstalledTools.forEach { installedTool ->
            key(installedTool.channelId) {
                // The reorderable modifier sits on this column, so the tool row and its child rows
                // form a single draggable item.
                Column(
                    modifier = Modifier.reorderableTarget(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Uninstall and continue-update only record the channelId in shared state and
                    // leave the rest to the holder of that state.
                    InstalledTool(
                        toolState = installedTool,
                        toolsListViewModel = toolsListViewModel,
                        draggable = isReorderingEnabled,
                        opening = currentlyOpening.contains(installedTool.channelId),
                        modifier = Modifier.traversalTarget(),
                        onLaunchRequest = { runAs: RunAsMode, runInSplitMode: Boolean ->
                            if (installedTool.isEnabled) {
                                // Runs synchronously before the coroutine starts, so the caller
                                // learns of the launch at once; onToolLaunched goes to the helper
                                // for it to call later.
                                onToolLaunching()
                                scope.launch {
                                    ToolsListInternalUtils.launchInstalledTool(
                                        statisticsManager, onToolLaunched,
                                        remoteEnvironmentId, installedTool,
                                        toolsListViewModel, runAs, runInSplitMode
                                    )
                                }
                            } else {
                                // Disabled path: neither onToolLaunching nor a coroutine runs, and
                                // the error names the tool with its version.
                                toolsListViewModel.showDisabledToolLaunchError(installedTool.name, installedTool.version)
                            }
                        },
                        onUninstallRequest = { uninstallToolChannelId.value = installedTool.channelId },
                        onContinueUpdateRequest = { continueUpdateChannelId.value = installedTool.channelId },
                        onInstallUnmanagedRequest = { info: NewToolInstallUnmanagedInfo ->
                            toolsListViewModel.install(installedTool.toolId, installedTool.name, info.stableVersionName, info.latestBuildNumber, true)
                            onToolInstalling()
                        }
                    )
                    // Child rows follow their parent inside the same group, in the order of
                    // childTools, and move with it when dragged.
                    installedTool.childTools.forEach { childTool ->
                        ChildTool(
                            childTool,
                            onLaunch = {
                                if (!childTool.isEnabled) {
                                    // The error for a child uses only its title, with no version.
                                    toolsListViewModel.showDisabledToolLaunchError(childTool.title)
                                    // Leaves only this onLaunch lambda, so onToolLaunching and the
                                    // coroutine are skipped for a disabled child.
                                    return@ChildTool
                                }

                                onToolLaunching()
                                scope.launch {
                                    // Receives the parent installedTool as well as the child,
                                    // unlike the installed-tool launch.
                                    ToolsListInternalUtils.launchChildTool(
                                        statisticsManager, onToolLaunched,
                                        remoteEnvironmentId, installedTool,
                                        toolsListViewModel, childTool
                                    )
                                }
                            },
                            modifier = Modifier.traversalTarget()
                        )
                    }
                }
            }
        }
    }
}
