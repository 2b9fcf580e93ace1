/*
 * Renders the available tools section inside a collapsible column, fading in a loading indicator,
 * an error, an empty-list warning or the tool column according to loading, failure and list state.
 * The tool column emits one AvailableTool per filtered entry and wires its reveal and install
 * callbacks to ToolsListViewModel. A shared MutableState<Boolean> toggling flag is set by the
 * toggle helpers and read by each entry.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.CollapsibleColumnScope

// Marks the available tools section as being toggled.
private fun onToggleStarted(togglingState: MutableState<Boolean>, it: Boolean) {
  // Writing the shared state recomposes readers of togglingState.value, such as each entry in
  // toolsColumn.
  togglingState.value = true
}

// Clears the toggling mark of the available tools section.
private fun onToggleEnded(togglingState: MutableState<Boolean>, it: Boolean) {
  togglingState.value = false
}

@Composable
private fun AnimatedVisibilityScope.toolsColumn(
  toolsListViewModel: ToolsListViewModel,
  filteredAvailableTools: List<AvailableToolViewState>,
  navigation: FocusNavigationState,
  onToolInstalling: () -> Unit,
  togglingState: MutableState<Boolean>
) {
  // A change in the view model's license flag recomposes the column and passes the new value to
  // each entry.
  val isLicenseUIEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    for (toolState in filteredAvailableTools) {
      // Keyed by tool id so each entry keeps its composition state when the list changes.
      key(toolState.toolId) {
        // The lambdas are remembered on the view model and tool state, so they keep the same
        // instances across recompositions until a key changes; the install lambda destructures its
        // argument to get the unmanaged flag.
        AvailableTool(
          toolState,
          toolsListViewModel.isRemote(),
          togglingState.value,
          isLicenseUIEnabled,
          navigation.navigationTarget(toolState.toolId),
          remember(toolsListViewModel, toolState) {
            { toolsListViewModel.revealed(toolState.toolId) }
          },
          remember(toolsListViewModel, toolState, onToolInstalling) {
            { (isUnmanaged) ->
              toolsListViewModel.install(
                toolState.toolId,
                toolState.name,
                toolState.stableVersionName,
                toolState.latestBuildNumber,
                isUnmanaged
              )
              // Runs only after install returns.
              onToolInstalling()
            }
          }
        )
      }
    }
  }
}

@Composable
private fun CollapsibleColumnScope.toolsListContent(
  availableToolsLoading: Boolean,
  availableToolsFailed: Boolean,
  filteredAvailableTools: List<AvailableToolViewState>,
  connectedToTbe: Boolean,
  toolsListViewModel: ToolsListViewModel,
  navigation: FocusNavigationState,
  onToolInstalling: () -> Unit,
  togglingState: MutableState<Boolean>
) {
  // Stacks the sections at top start, so one fades out where the next fades in.
  Box(
    contentAlignment = Alignment.TopStart
  ) {
    FadeInOut(availableToolsLoading) {
      AvailableToolsLoading()
    }

    FadeInOut(availableToolsFailed) {
      AvailableToolsError()
    }

    // Shown only when loading and failure are both false and the filter left no tools.
    FadeInOut(
      !availableToolsLoading &&
        !availableToolsFailed &&
        filteredAvailableTools.isEmpty()
    ) {
      NoAvailableToolsWarning(connectedToTbe)
    }

    // The failure flag is not checked here: with loading false, failure true and two tools, the
    // error and the column both show.
    FadeInOut(!availableToolsLoading && filteredAvailableTools.isNotEmpty()) {
      toolsColumn(
        toolsListViewModel,
        filteredAvailableTools,
        navigation,
        onToolInstalling,
        togglingState
      )
    }
  }
}
