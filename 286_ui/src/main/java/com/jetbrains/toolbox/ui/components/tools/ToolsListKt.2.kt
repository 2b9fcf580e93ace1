/*
 * Renders the installed-tools section as a column whose rows can be dragged to reorder.
 * ReorderableInstalledTools decides whether dragging is allowed and sends settled moves to
 * onToolsReordered. It then has InstalledToolsColumn emit one keyed block per tool: the tool row
 * followed by one row per child tool. Each click handler is built with remember, so it is rebuilt
 * only when one of its keys changes. Uninstall and continue-update clicks write the chosen channel
 * into MutableState holders owned by the caller, while launches run in toolLaunchCoroutineScope.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.ChildTool
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.ReorderableColumn
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Emits the rows in the order of shownInstalledTools, so that list's order is what the user sees
 * and drags.
 */
@Composable
private fun ColumnScope.InstalledToolsColumn(
  shownInstalledTools: List<InstalledToolViewState>,
  navigation: FocusNavigationState,
  toolsListViewModel: ToolsListViewModel,
  isReorderingEnabled: Boolean,
  onToolLaunching: () -> Unit,
  onToolLaunched: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  remoteEnvironmentId: DevEnvironmentId,
  windowId: String,
  onToolInstalling: () -> Unit,
  currentlyOpening: State<Set<ChannelId>>,
  uninstallToolChannelId: MutableState<ChannelId?>,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  for (toolState in shownInstalledTools) {
    // Keying by channelId ties each block's remembered state to its tool rather than to its
    // position, so the state moves with the tool when the list is reordered or filtered.
    key(toolState.channelId) {
      // The parent row and its child rows share this one Column, so they are handled together as
      // one reorderable target.
      Column(modifier = Modifier.reorderableTarget()) {
        // Reading currentlyOpening.value during composition makes this block recompose when the
        // set of opening channels changes.
        val isOpening = currentlyOpening.value.contains(toolState.channelId)
        val navTarget = navigationTarget(navigation, toolState.channelId)

        // The remember keys cover every value the lambda captures, so a changed callback, scope or
        // window produces a fresh launcher.
        val launchToolWithRunAs = remember(
          toolState, toolsListViewModel, onToolLaunching,
          toolLaunchCoroutineScope, statisticsManager,
          onToolLaunched, remoteEnvironmentId, windowId,
        ) {
          { runAsMode: RunAsMode?, runAsToolbox: Boolean ->
            onLaunchToolWithRunAs(
              toolState = toolState,
              toolsListViewModel = toolsListViewModel,
              onToolLaunching = onToolLaunching,
              toolLaunchCoroutineScope = toolLaunchCoroutineScope,
              statisticsManager = statisticsManager,
              onToolLaunched = onToolLaunched,
              remoteEnvironmentId = remoteEnvironmentId,
              windowId = windowId,
              runAsMode = runAsMode,
              runAsToolbox = runAsToolbox,
            )
          }
        }

        // Only records the channel in uninstallToolChannelId; the caller that reads this state
        // decides what happens next.
        val onUninstall = remember(toolState) { { onUninstallClick(toolState, uninstallToolChannelId) } }
        val onContinueUpdate = remember(toolState) { { onContinueUpdateClick(toolState, continueUpdateChannelId) } }
        val onInstallTool = remember(toolsListViewModel, toolState, onToolInstalling) {
          { unmanagedProductToInstall: NewToolInstallUnmanagedInfo ->
            onInstallToolRequested(toolsListViewModel, toolState, onToolInstalling, unmanagedProductToInstall)
          }
        }

        InstalledTool(
          model = toolState,
          toolsListViewModel = toolsListViewModel,
          isReorderingEnabled = isReorderingEnabled,
          isOpening = isOpening,
          modifier = navTarget,
          onLaunch = launchToolWithRunAs,
          onUninstall = onUninstall,
          onContinueUpdate = onContinueUpdate,
          onInstallTool = onInstallTool
        )

        // Child rows are laid out under their parent inside the same keyed block, with their own
        // navigation targets keyed by childToolId.
        for (childTool in toolState.childTools) {
          val navTarget = navigationTarget(navigation, childTool.childToolId)

          val onLaunchChildTool: () -> Unit = remember(
            childTool, toolsListViewModel, onToolLaunching,
            toolLaunchCoroutineScope, statisticsManager,
            onToolLaunched, remoteEnvironmentId,
            toolState, windowId,
          ) {
            // The label lets the disabled check leave the lambda early.
            onLaunchClick@{
              // A disabled child tool only shows an error, and it returns before onToolLaunching,
              // so no launch is started for it.
              if (!childTool.isEnabled) {
                toolsListViewModel.showDisabledToolLaunchError(childTool.title)
                return@onLaunchClick
              }

              // onToolLaunching runs synchronously on the click, before the coroutine starts;
              // onToolLaunched is handed to launchChildTool to call later.
              onToolLaunching()

              toolLaunchCoroutineScope.launch {
                launchChildTool(
                  statisticsManager = statisticsManager,
                  onToolLaunched = onToolLaunched,
                  remoteEnvironmentId = remoteEnvironmentId,
                  toolState = toolState,
                  windowId = windowId,
                  toolsListViewModel = toolsListViewModel,
                  childTool = childTool,
                )
              }
            }
          }

          ChildTool(
            model = childTool,
            onLaunchChildTool = onLaunchChildTool,
            modifier = navTarget
          )
        }
      }
    }
  }
}

@Composable
private fun CollapsibleColumnScope.ReorderableInstalledTools(
  allowReordering: Boolean,
  listIsFiltered: Boolean,
  shownInstalledTools: List<InstalledToolViewState>,
  scope: CoroutineScope,
  toolsListViewModel: ToolsListViewModel,
  navigation: FocusNavigationState,
  onToolLaunching: () -> Unit,
  onToolLaunched: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  remoteEnvironmentId: DevEnvironmentId,
  windowId: String,
  onToolInstalling: () -> Unit,
  currentlyOpening: State<Set<ChannelId>>,
  uninstallToolChannelId: MutableState<ChannelId?>,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  // Reordering is only offered for an unfiltered list with more than one tool.
  val isReorderingEnabled =
    allowReordering && !listIsFiltered && shownInstalledTools.size > 1

  // The callback receives the fromIndex and toIndex at which a drag settled; because reordering
  // needs an unfiltered list, these indices refer to the full installed list.
  val onReorder = remember(scope, toolsListViewModel) {
    { fromIndex: Int, toIndex: Int ->
      onToolsReordered(scope, toolsListViewModel, fromIndex, toIndex)
    }
  }

  // When enabled is false the column still renders every row, but dragging is off.
  ReorderableColumn(
    onSettle = onReorder,
    enabled = isReorderingEnabled,
  ) {
    InstalledToolsColumn(
      shownInstalledTools = shownInstalledTools,
      navigation = navigation,
      toolsListViewModel = toolsListViewModel,
      isReorderingEnabled = isReorderingEnabled,
      onToolLaunching = onToolLaunching,
      onToolLaunched = onToolLaunched,
      toolLaunchCoroutineScope = toolLaunchCoroutineScope,
      statisticsManager = statisticsManager,
      remoteEnvironmentId = remoteEnvironmentId,
      windowId = windowId,
      onToolInstalling = onToolInstalling,
      currentlyOpening = currentlyOpening,
      uninstallToolChannelId = uninstallToolChannelId,
      continueUpdateChannelId = continueUpdateChannelId,
    )
  }
}
