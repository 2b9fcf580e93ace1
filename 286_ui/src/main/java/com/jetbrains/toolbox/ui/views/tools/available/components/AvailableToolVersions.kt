/*
 * Shows the installable versions of one tool by collecting the view model's state and handing
 * those versions to a shared grid, along with cancel and install callbacks. Install first logs a
 * usage-statistics event tagged with the tool, build and window, then asks the view model to
 * install that distribution.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

@Composable
fun AvailableToolVersions(viewModel: ToolVersionsViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val windowIdName = LocalWindowId.current.name

    val state by viewModel.state.collectAsState()
    val versions = state.versions
    val isProductRemote = viewModel.isRemote()
    // Remembered per view model so the grid keeps the same lambda across recompositions; the UI
    // generator argument is ignored, and a version without a channelId is not cancelled.
    val onCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit = remember(viewModel) {
        { version: ToolVersionUiState, _: FusEnums.UIGenerator ->
            version.channelId?.let { viewModel.cancel(id = it) }
        }
    }
    // Also keyed on the statistics manager and window name, so a change in either rebuilds the
    // lambda and the logged window id stays current.
    val onInstall = remember(statisticsManager, windowIdName, viewModel) {
        { version: ToolVersionUiState, uiGenerator: FusEnums.UIGenerator, isUnmanaged: Boolean ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                action = FusEnums.UIAction.INSTALL
                generator = uiGenerator
                tool = version.toolId
                source = FusEnums.UISource.TOOL_VERSIONS
                build = version.buildNumber
                windowId = windowIdName
            }
            viewModel.install(
                versionDistributionId = version.distributionId,
                tool = version.toolName,
                isUnmanaged = isUnmanaged,
            )
        }
    }
    ToolVersionsGrid(
        versions = versions,
        isProductRemote = isProductRemote,
        onCancel = onCancel,
        onInstall = onInstall,
    )
}
