/*
 * Renders the action area of one installed-tool row inside a Compose RowScope.
 * InstalledToolActions keeps the row's view state, the list view model and the caller's callbacks,
 * and invoke picks what to show. If an update item exists and the tool is idle, it shows an update
 * button; otherwise it shows a restart or continue button based on the restart reason. In every
 * case it then places the tool's menu, passing shutdown callbacks that exist only for running or
 * errored tools. Clicks go back to the view model, keyed by the tool's channelId.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.ui.Timer
import com.jetbrains.toolbox.ui.components.ContinueButton
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.RestartButton
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Keeps no state of its own: isFocused and contextMenuExpandedState are MutableStates owned by the
 * caller, so reading them recomposes this row and the menu's expanded flag is shared with the
 * caller.
 */
private class InstalledToolActions(private val toolState: InstalledToolViewState, private val toolsListViewModel: ToolsListViewModel, private val i18n: I18n, private val isFocused: MutableState<Boolean>, private val onContinueUpdateRequest: () -> Unit, private val onLaunchRequest: (runAsMode: RunAsMode, shouldSkipLauncher: Boolean) -> Unit, private val onUninstallRequest: () -> Unit, private val contextMenuExpandedState: MutableState<Boolean>, private val onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    val updateItem = toolState.updateItem
    // Both conditions must hold; an update item on a tool that is not idle falls through to the
    // restart branch, so the update and restart buttons never appear together.
    if (updateItem != null && toolState.isIdle) {
      // The update hotkey is only active while this tool row is focused
      if (isFocused.value) {
        HotkeyEffect(UpdateSelectedTool) { toolsListViewModel.update(toolState.channelId) }
      }
      if (updateItem.status == ChangeOptions.Status.Postponed) {
        // Static messages are shown as they are, Dynamic ones are recomputed inside a 20-second
        // Timer so the text can change while the row stays visible, and a missing tooltip falls
        // back to a generic localized text.
        when (val description = updateItem.failureReasonTooltip) {
          is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Static -> {
            ToolUpdateFailedNotice(description.message)
          }
          is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic -> {
            Timer(20.toDuration(DurationUnit.SECONDS)) {
              ToolUpdateFailedNotice(description.message())
            }
          }
          null -> {
            ToolUpdateFailedNotice(trl("Autoupdate failed."))
          }
        }
      }

      UpdateButton(
        updateItem,
        { toolsListViewModel.update(toolState.channelId) },
        Modifier.semantics {
          // Gives screen readers a translated label, with the version passed through
          // accessibleVersion rather than shown raw.
          text = AnnotatedString(
            i18n.tr(
              "Update {{toolName}} to {{version}}",
              "toolName" to toolState.name,
              "version" to accessibleVersion(updateItem.distributionId.versionName)
            )
          )
        }
      ) {
        UpdateButtonPopupContent(updateItem, isFocused.value, i18n)
      }
    } else {
      // A null restart reason shows no button here; only the menu below is drawn.
      toolState.reasonForRestart?.let { reasonForRestart2 ->
        when (reasonForRestart2) {
          is InstalledToolViewState.ReasonForRestart.ToolIsRunning -> {
            // Localized once and used for both the tooltip and the accessibility text, so the two
            // always match.
            val localize: String = localize(reasonForRestart2.tooltipMessage, i18n)
            RestartButton(
              localize,
              { toolsListViewModel.restart(toolState.channelId) },
              Modifier.semantics {
                text = AnnotatedString(localize)
              }
            )
          }
          is InstalledToolViewState.ReasonForRestart.OtherIssues -> {
            ContinueButton(
              localize(reasonForRestart2.buttonTitle, i18n),
              null,
              onContinueUpdateRequest
            )
          }
        }
      }
    }

    // Null unless the tool is running; the menu receives it in this argument slot.
    val milestones: (() -> Unit)? = if (toolState.isRunning) {
      { toolsListViewModel.shutdownTool(toolState.channelId) }
    } else {
      null
    }
    // Calls shutdownTool with true and exists only in ERROR status; an errored tool that is still
    // running gets both callbacks.
    val shutdownTool: (() -> Unit)? = if (toolState.toolStatus == ToolStatus.ERROR) {
      { toolsListViewModel.shutdownTool(toolState.channelId, true) }
    } else {
      null
    }
    with(rowScope) {
      // Aligns the menu to the body2 text baseline so it lines up with the row's text.
      alignedByBaseline(textStyle = MaterialTheme.typography.body2) {
        InstalledToolMenu(
          toolState,
          toolsListViewModel,
          onLaunchRequest,
          onUninstallRequest,
          milestones,
          shutdownTool,
          contextMenuExpandedState,
          onInstallUnmanagedRequest
        )
      }
    }
  }
}
