package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

// The tool screens of MainScreenBody. Each `xxxModel` gives the flow of a remote environment's view
// model, each `xxxModelOrElse` the local one (already loaded, so it starts as Success), and each
// `xxxContent` draws the loaded view model. The remote flows are remembered without keys: one per
// screen entry.

internal fun installedToolModel(screen: Screen.InstalledToolMeta, scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<InstalledToolMetaViewModel>> =
    { _, manager -> remember { manager.getInstalledToolsMetaView(screen.data, scope) } }

internal fun ToolboxUi.installedToolModelOrElse(screen: Screen.InstalledToolMeta):
    @Composable () -> StateFlow<ModelState<InstalledToolMetaViewModel>> =
    { remember(screen.data.channelId) { SingleStateFlow(ModelState.Success(toolViewManager.installedToolMeta(screen.data.channelId))) } }

@Composable
internal fun installedToolMetaContent(viewModel: InstalledToolMetaViewModel) = InstalledToolMeta(viewModel)

internal fun newAvailableToolModel(screen: Screen.NewAvailableTool, scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<AvailableToolMetaViewModel>> =
    { _, manager -> remember { manager.getAvailableToolMetaView(screen.toolId, screen.toolName, scope) } }

internal fun ToolboxUi.newAvailableToolModelOrElse(screen: Screen.NewAvailableTool):
    @Composable () -> StateFlow<ModelState<AvailableToolMetaViewModel>> =
    { remember(screen.toolId, screen.toolName) { SingleStateFlow(ModelState.Success(toolViewManager.availableToolMeta(screen.toolId, screen.toolName))) } }

@Composable
internal fun newAvailableToolContent(viewModel: AvailableToolMetaViewModel, screen: Screen.NewAvailableTool) =
    Overview(viewModel, screen.initialSelectedTab)

internal fun newToolVersionsModel(screen: Screen.NewToolVersions, scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<ToolVersionsViewModel>> =
    { _, manager -> remember { manager.getAvailableVersionView(screen.toolId, screen.toolName, scope) } }

internal fun ToolboxUi.newToolVersionsModelOrElse(screen: Screen.NewToolVersions):
    @Composable () -> StateFlow<ModelState<ToolVersionsViewModel>> =
    { remember(screen.toolId, screen.toolName) { SingleStateFlow(ModelState.Success(toolViewManager.getToolVersionsViewModel(screen.toolId, screen.toolName))) } }

@Composable
internal fun newToolVersionsContent(viewModel: ToolVersionsViewModel) = OtherVersions(viewModel)

internal fun whatsNewInstalledModel(screen: Screen.WhatsNewInInstalledTool, scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> =
    { _, manager -> remember { manager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate, scope) } }

internal fun ToolboxUi.whatsNewInstalledModelOrElse(screen: Screen.WhatsNewInInstalledTool):
    @Composable () -> StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> =
    {
        remember(screen.channelId, screen.displayForUpdate) {
            SingleStateFlow(ModelState.Success(toolViewManager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate)))
        }
    }

@Composable
internal fun whatsNewInstalledContent(viewModel: WhatsNewInInstalledToolViewModel) = WhatsNew(viewModel)

internal fun whatsNewAvailableModel(screen: Screen.WhatsNewInAvailableTool, scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> =
    { _, manager -> remember { manager.getWhatsNewInAvailableToolViewModel(screen.distributionId, screen.toolName, scope) } }

internal fun ToolboxUi.whatsNewAvailableModelOrElse(screen: Screen.WhatsNewInAvailableTool):
    @Composable () -> StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> =
    { remember(screen.distributionId) { SingleStateFlow(ModelState.Success(toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId))) } }

@Composable
internal fun whatsNewAvailableContent(viewModel: WhatsNewInAvailableToolViewModel) =
    com.jetbrains.toolbox.ui.views.tools.available.WhatsNew(viewModel)

internal fun leftoverModel(scope: CoroutineScope):
    @Composable (DevEnvironmentId, EnvironmentViewManager) -> StateFlow<ModelState<LeftoverIDEDirectoriesViewModel>> =
    { _, manager -> remember { manager.getLeftoverIDEDirectoriesModel(scope) } }

internal fun ToolboxUi.leftoverModelOrElse(): @Composable () -> StateFlow<ModelState<LeftoverIDEDirectoriesViewModel>> =
    { remember { SingleStateFlow(ModelState.Success(toolboxAppViewManager.leftoverIDEDirectories())) } }
