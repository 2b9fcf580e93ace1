/*
 * Renders the body of a collapsible tools list as one of four mutually exclusive panels: a
 * warning, a loading message, an empty-list warning, or the list of available tools. The class
 * holds the state it renders, supplied through its constructor, and draws it when invoked as a
 * composable inside a collapsible column scope. Tool rows forward reveal and install actions to
 * the view model. After each install request, onToolInstalling is called.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.traversal.traversalTarget

/**
 * All fields except togglingState are fixed for this instance, so new values need a new instance;
 * togglingState is read on each composition.
 */
@Suppress("FunctionName")
internal class ToolsListCollapsibleContent(
  private val tbeWarningVisible: Boolean,
  private val availableToolsLoading: Boolean,
  private val filteredAvailableTools: List<AvailableToolViewState>,
  private val connectedToTbe: Boolean,
  private val toolsListViewModel: ToolsListViewModel,
  private val onToolInstalling: () -> Unit,
  private val togglingState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(collapsibleColumn: CollapsibleColumnScope) {
    Box(contentAlignment = Alignment.TopStart) {
      // Exactly one of these states is visible at a time
      FadeInOut(tbeWarningVisible) { TbeWarning() }
      FadeInOut(!tbeWarningVisible && availableToolsLoading) { ToolsLoadingMessage() }
      // The warning-visible and loading flags take priority over the list's contents, so an empty
      // list shows this warning only once loading has finished.
      FadeInOut(!tbeWarningVisible && !availableToolsLoading && filteredAvailableTools.isEmpty()) {
        NoAvailableToolsWarning(connectedToTbe)
      }
      // For example, with no warning, loading finished and three filtered tools, only this
      // condition is true, so the column shows three rows.
      FadeInOut(!tbeWarningVisible && !availableToolsLoading && !filteredAvailableTools.isEmpty()) {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // Collecting the flow as state recomposes the rows whenever the license UI flag changes.
          val licenseUIEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()
          // Keying by toolId keeps each row's composition state attached to its own tool when
          // filtering changes the list.
          filteredAvailableTools.forEach { toolState ->
            key(toolState.toolId) {
              AvailableTool(
                availableTool = toolState,
                isRemote = toolsListViewModel.isRemote,
                parentToggling = togglingState.value,
                licenseUIEnabled = licenseUIEnabled,
                modifier = Modifier.traversalTarget(),
                onRevealed = {
                  toolsListViewModel.revealed(
                    toolState.toolId
                  )
                },
              ) { (isUnmanaged) ->
                toolsListViewModel.install(
                    toolState.toolId,
                    toolState.name,
                    toolState.stableVersionName,
                    toolState.latestBuildNumber,
                    isUnmanaged
                )
                // Runs after the install request is passed to the view model, for each install
                // triggered from a row.
                onToolInstalling()
              }
            }
          }
        }
      }
    }
  }
}
