/*
 * Renders the tool list as a scrollable column: a collapsible section of installed tools above a
 * section of available tools and subscriptions. Every section is driven by ToolsListViewModel
 * StateFlows that are collected as Compose state. Clicks in the rows become view model calls,
 * coroutine launches or local state changes. The uninstall and continue-update dialogs appear
 * while their remembered channel id is non-null. Each dialog gets a view model built once per
 * channel id and disposed when the dialog leaves composition. Visibility of the available sections
 * is kept as nullable state that AvailableTools writes back through its callbacks.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.UpdateAllLink
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.FastFadeInOut

@Composable
fun ToolsList(
    toolsListViewModel: ToolsListViewModel,
    filter: String,
    scrollState: ScrollState,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    onToolInstalling: () -> Unit,
    allowReordering: Boolean = true
) {
    val i18n: I18n = Global.i18n
    val statisticsManager: StatisticsManager = Global.statisticsManager
    val windowId = toolsListViewModel.windowId
    val remoteEnvironmentId = toolsListViewModel.remoteEnvironmentId
    val density = LocalDensity.current.density
    // Both scopes are tied to this composition, so any reorder or launch coroutine still running
    // is cancelled when ToolsList leaves it.
    val scope = rememberCoroutineScope()
    val toolLaunchCoroutineScope = rememberCoroutineScope()

    // Read with .value instead of a delegate; either way each new emission recomposes ToolsList.
    val installedTools = toolsListViewModel.installedTools.collectAsState().value
    val availableSubscriptions by toolsListViewModel.availableSubscriptions.collectAsState()
    val availableTools by toolsListViewModel.availableTools.collectAsState()
    val currentlyOpening by toolsListViewModel.currentlyOpening.collectAsState()

    // list size in dp, updated whenever the layout is positioned
    var size by remember { mutableStateOf(IntSize.Zero) }

    val storage by toolsListViewModel.storage.collectAsState()

    // null means the visibility is not forced by the current filter
    var filterDependentAvailableSubscriptionsVisibility by remember { mutableStateOf<Boolean?>(null) }
    // A null override falls back to visible: null gives true, and a false written by
    // AvailableTools hides the section until it writes null or true again.
    val finalAvailableSubscriptionsVisibility by remember {
        derivedStateOf { filterDependentAvailableSubscriptionsVisibility ?: true }
    }

    var filterDependentAvailableToolsVisibility by remember { mutableStateOf<Boolean?>(null) }
    val finalAvailableToolsVisibility by remember {
        derivedStateOf { filterDependentAvailableToolsVisibility ?: true }
    }

    var uninstallToolChannelId by remember { mutableStateOf<ChannelId?>(null) }
    // The dialog is part of the composition only while a channel id is set. remember keyed on the
    // id builds one dialog view model per id, and DisposableEffect disposes it when the id changes
    // or the dialog leaves composition.
    uninstallToolChannelId?.let { channelId ->
        val viewModel = remember(channelId) { toolsListViewModel.uninstallToolDialogViewModel(channelId) }
        DisposableEffect(viewModel) {
            onDispose {
                viewModel.dispose()
            }
        }
        UninstallToolDialog(view = viewModel)
    }

    var continueUpdateChannelId by remember { mutableStateOf<ChannelId?>(null) }
    // Same lifecycle as the uninstall dialog, keyed on the channel id chosen through
    // onContinueUpdate.
    continueUpdateChannelId?.let { channelId ->
        val viewModel = remember(channelId) { toolsListViewModel.continueUpdateDialogViewModel(channelId) }
        DisposableEffect(viewModel) {
            onDispose {
                viewModel.dispose()
            }
        }
        ContinueUpdateDialog(view = viewModel)
    }

    Column(
        Modifier
            .verticalScroll(scrollState)
            .onGloballyPositioned { size = it.size.div(density) }
    ) {
        CollapsibleColumn(
            headerContent = {
                Text(i18n.trc("Installed tools list header title", "Installed"))
            },
            trailingContent = {
                FastFadeInOut(filter.isEmpty() && installedTools.any { it.updateItem?.isReadyToApply() == true && it.isIdle() }) {
                    UpdateAllLink { eventGenerator ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
                            action = FusEnums.UIAction.UPDATE_ALL
                            generator = eventGenerator
                            this.windowId = windowId
                        }

                        toolsListViewModel.updateAll()
                    }
                }
            }
        ) {
            InstalledTools(
                installedTools = installedTools,
                allowReordering = allowReordering,
                onReorder = { fromIndex, toIndex ->
                    scope.launch {
                        toolsListViewModel.reorderTools(fromIndex, toIndex)
                    }
                }
            ) { toolState ->
                InstalledTool(
                    toolState = toolState,
                    onLaunch = { runAs, runInSplitMode ->
                        if (!toolState.isEnabled()) {
                            toolsListViewModel.showDisabledToolLaunchError(toolState.name, toolState.version)
                        } else {
                            // onToolLaunching fires synchronously before the suspend call.
                            // onToolLaunched runs only after launch returns normally, so an
                            // exception or cancellation skips it.
                            onToolLaunching()
                            toolLaunchCoroutineScope.launch {
                                toolsListViewModel.launch(toolState, remoteEnvironmentId, runAs, runInSplitMode)
                                onToolLaunched()
                            }
                        }
                    },
                    onUninstall = {
                        uninstallToolChannelId = toolState.channelId
                    },
                    onContinueUpdate = {
                        continueUpdateChannelId = toolState.channelId
                    },
                    onInstallUnmanaged = {
                        toolsListViewModel.install(toolState.toolId, toolState.name, it.stableVersionName, it.latestBuildNumber, true)
                        onToolInstalling()
                    }
                )
            }
        }

        // The visibility callbacks write the filter-dependent state above, which flows back in
        // through the derived values on the next recomposition.
        AvailableTools(
            availableSubscriptions = availableSubscriptions,
            availableTools = availableTools,
            currentlyOpening = currentlyOpening,
            storage = storage,
            subscriptionsVisible = finalAvailableSubscriptionsVisibility,
            toolsVisible = finalAvailableToolsVisibility,
            onSubscriptionsVisibilityChange = { filterDependentAvailableSubscriptionsVisibility = it },
            onToolsVisibilityChange = { filterDependentAvailableToolsVisibility = it }
        )
    }
}
