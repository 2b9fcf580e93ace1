/*
 * Wraps the installed tool's context menu as a composable with no parameters. The constructor
 * captures the tool state, the list view model, the launch, uninstall, quit and force-quit
 * callbacks, and the menu's expanded state. Invoking it passes all of them unchanged to
 * InstalledToolMenu.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

private class InstalledToolMenuContent(
    private val toolState: InstalledToolViewState,
    private val toolsListViewModel: ToolsListViewModel,
    private val onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    private val onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    private val quitAction: () -> Unit,
    private val forceQuitAction: () -> Unit,
    private val contextMenuExpandedState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The same MutableState object is handed on, so the menu and the owner of this object
        // share one open/closed value.
        InstalledToolMenu(
            toolState,
            toolsListViewModel,
            onLaunchRequest,
            onUninstallRequest,
            quitAction,
            forceQuitAction,
            contextMenuExpandedState
        )
    }
}
