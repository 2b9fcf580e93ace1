/*
 * Renders the trailing controls of an installed tool's row. When an update is pending and the tool
 * is idle, it shows an update area; otherwise, if the state gives a reason to restart, it shows a
 * restart or continue button; in every case it shows an options context menu. installedToolContent
 * reads InstalledToolViewState and sends user actions to ToolsListViewModel (update, restart,
 * shutdownTool), keyed by the tool's channelId. The private helpers build what UpdateButton needs:
 * target version info, the apply or plain button content, the failure message and accessibility
 * semantics. The menu's expansion lives in a MutableState owned by the caller, which
 * InstalledToolMenu both reads and writes.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.ui.Timer
import com.jetbrains.toolbox.ui.components.ContinueButton
import com.jetbrains.toolbox.ui.components.RestartButton
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ReasonForRestart
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem.FailureReasonTooltip
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * The restart or continue branch is reached through the elvis when updateItem is null or
 * toolState.isIdle is false. The options menu below is composed in both cases.
 */
@Composable
@Suppress("BooleanMethodIsAlwaysInverted")
private fun RowScope.installedToolContent(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  i18n: I18n,
  isFocused: MutableState<Boolean>,
  onContinueUpdateRequest: () -> Unit,
  onLaunchRequest: (String?, Boolean) -> Unit,
  onUninstallRequest: () -> Unit,
  contextMenuExpandedState: MutableState<Boolean>,
  onInstallUnmanagedRequest: (String?) -> Unit,
) {

  // takeIf hides any pending update while the tool is not idle, so the update controls and the
  // hotkey vanish during other activity.
  toolState.updateItem
    ?.takeIf { toolState.isIdle }
    ?.let { updateItem ->

      // applies the update
      if (isFocused.value) {
        // The hotkey is registered only while the row is focused, so UpdateSelectedTool updates
        // just the focused tool. The lambda is remembered per view model and state, so a new state
        // instance gives a fresh closure.
        val onClick = remember(toolsListViewModel, toolState) {
          { installedToolUpdateRef(toolsListViewModel, toolState) }
        }
        HotkeyEffect(UpdateSelectedTool) {
          onClick()
        }
      }

      // A failure notice appears only for Postponed updates. The tooltip's kind picks the text:
      // null gives a generic autoupdate message, Static shows its own message, and TimeStamped
      // shows a pause that is recomputed over time.
      if (updateItem.status == ChangeOptions.Status.Postponed) {
        when (val failureReasonTooltip = updateItem.failureReasonTooltip) {
          null -> {
            ToolUpdateFailedNotice(trl("Autoupdate failed."))
          }

          is FailureReasonTooltip.Static -> {
            ToolUpdateFailedNotice(failureReasonTooltip.message)
          }

          is FailureReasonTooltip.TimeStamped -> {
            // Timer gets a 20-second countdown target and hands an Instant to the content, from
            // which installedToolFailureReason derives the remaining pause.
            Timer(
              countdownTarget = 20.toDuration(DurationUnit.SECONDS),
              content = {
                installedToolFailureReason(failureReasonTooltip, it)
              }
            )
          }
        }
      }

      // Computed once and shared by UpdateButton and both button variants, so they all show the
      // same target.
      val updateDistribution = targetOf(toolState, updateItem)
      val toolVersion = toolState.version
      val toolBuild = toolState.build

      // The semantics lambda is remembered on i18n, toolState and updateItem, so the description
      // is rebuilt whenever any of them changes.
      val statusSemanticsModifier =
        Modifier.semantics(
          properties = remember(i18n, toolState, updateItem) {
            { receiver: SemanticsPropertyReceiver ->
              installedToolStatusSemantics(i18n, toolState, updateItem, receiver)
            }
          }
        )

      // The apply variant is used only when the row is focused and the update is ready to apply;
      // otherwise the plain content with the info icon is shown.
      val applyButton: @Composable () -> Unit = if (isFocused.value && updateItem.isReadyToApply) {
        { installedToolApplyButton(updateDistribution, toolState) }
      } else {
        { installedToolUpdateButtonContent(updateDistribution, toolState) }
      }

      val updateMessage = @Composable {
        installedToolUpdateMessage(updateItem, i18n)
      }

      val updateRequested = remember(toolsListViewModel, toolState) {
        {
          installedToolUpdateRef(toolsListViewModel, toolState)
        }
      }

      UpdateButton(
        updateDistribution = updateDistribution,
        toolVersion = toolVersion,
        toolBuild = toolBuild,
        statusSemanticsModifier = statusSemanticsModifier,
        isReadyForAutoUpdate = updateItem.isReadyToApply,
        applyButton = applyButton,
        updateMessage = updateMessage,
        updateRequested = updateRequested
      )
    }
    ?: toolState.reasonForRestart
      ?.let { reasonToRestart ->
        when (reasonToRestart) {
          is ReasonForRestart.ToolIsRunning -> {
            // Localized once so the same string serves as both the button message and its content
            // description.
            val tooltipMessage = reasonToRestart.tooltipMessage.localize(i18n)
            RestartButton(
              message = tooltipMessage,
              onActionRequested = remember(toolsListViewModel, toolState) {
                { toolsListViewModel.restart(toolState.channelId) }
              },
              statusSemanticsModifier = Modifier.semantics(
                properties = remember(tooltipMessage) {
                  { receiver: SemanticsPropertyReceiver ->
                    installedToolRestartSemantics(tooltipMessage, receiver)
                  }
                }
              )
            )
          }

          is ReasonForRestart.OtherIssues -> {
            // The continue path calls the caller's callback rather than the view model, with null
            // as the second argument.
            ContinueButton(
              reasonToRestart.buttonTitle.localize(i18n),
              null,
              onContinueUpdateRequest
            )
          }
        }
      }

  // Quit is offered only for a running tool, and force quit only when toolStatus is ERROR.
  // Otherwise null is passed through, so the menu factory gets no handler.
  val quitAction = if (toolState.isRunning) {
    remember(toolsListViewModel, toolState) { { toolsListViewModel.shutdownTool(toolState.channelId) } }
  } else null

  val forceQuitAction = if (toolState.toolStatus == ToolStatus.ERROR) {
    remember(toolsListViewModel, toolState) { { toolsListViewModel.shutdownTool(toolState.channelId, forceQuit = true) } }
  } else null

  // Aligns the menu on the body2 baseline so the options icon lines up with the row's text.
  alignedByBaseline(textStyle = MaterialTheme.typography.body2) {
    InstalledToolMenu(
      toolState = toolState,
      toolsListViewModel = toolsListViewModel,
      onLaunchRequest = onLaunchRequest,
      onUninstallRequest = onUninstallRequest,
      onQuitRequest = quitAction,
      onForceQuitRequest = forceQuitAction,
      contextMenuExpandedState = contextMenuExpandedState,
      onInstallUnmanagedRequest = onInstallUnmanagedRequest
    )
  }
}

@Composable
private fun ToolUpdateFailedNotice(tooltip: LocalizableString?, modifier: Modifier = Modifier) {
  // The label is "Update Failed" with a period appended. The description may be null, while the
  // administrator hint is always attached as extra tooltip text.
  InlineFailure(
    failure = InlineFailureSettings(
      label = trl("Update Failed") + ".",
      description = tooltip,
      additionalTooltipText = trl("Please contact your administrator for resolution.")
    ),
    modifier = modifier
  )
}

/**
 * Missing target data falls back per field. Example: with targetVersion null and targetBuildNumber
 * null, the result is TargetVersion.Unknown with the tool's current build.
 */
private fun targetOf(
  toolState: InstalledToolViewState,
  updateItem: UpdateItem,
) = ToolDistributionInfo(
  displayVersion = updateItem.targetVersion ?: TargetVersion.Unknown,
  build = updateItem.targetBuildNumber ?: toolState.build
)

private fun Modifier.installedToolUpdateMargin(): Modifier = padding(end = 8.dp)

@Composable
private fun installedToolFailureReason(
  failureReasonTooltip: FailureReasonTooltip,
  it: Instant
) {
  // The cast holds because this is only called from the TimeStamped branch. inWholeMinutes
  // truncates, so a remaining pause of 150 seconds reads "2 minutes" and 60 to 119 seconds reads
  // "1 minute".
  ToolUpdateFailedNotice(
    trl(
      "''Automatic update is paused for {minutes} {minutes, plural, one {minute} other {minutes}}'' due to failure.",
      VariablesProvider.of("minutes", (failureReasonTooltip as FailureReasonTooltip.TimeStamped).getPauseDuration(it).inWholeMinutes)
    )
  )
}

@Composable
private fun installedToolUpdateButtonContent(
  updateDistribution: ToolDistributionInfo,
  toolState: InstalledToolViewState
) {
  // Passes null icon content, unlike the apply variant, which forwards its slot.
  ContentAlphaFix {
    UpdateButtonContent(
      distributionInfo = updateDistribution,
      icon = { tint ->
        updateInfoIcon(
          content = null,
          toolState = toolState,
          enabled = true,
          tint = tint
        )
      }
    )
  }
}

@Composable
private fun installedToolUpdateMessage(
  updateItem: UpdateItem,
  i18n: I18n
) {
  // Emits nothing when failureReason is null; otherwise it shows the localized reason with an 8.dp
  // end margin.
  updateItem.failureReason
    ?.let { Text_KZ9MRyo(it.localize(i18n), Modifier.installedToolUpdateMargin(), 2) }
}

// starts the update of the given tool
private fun installedToolUpdateRef(
  toolsListViewModel: ToolsListViewModel,
  toolState: InstalledToolViewState
) {
  // channelId identifies the tool to the view model; the same call backs both the hotkey and the
  // update button.
  toolsListViewModel.update(toolState.channelId)
}

@Composable
private fun installedToolApplyButton(
  updateDistribution: ToolDistributionInfo,
  toolState: InstalledToolViewState
) {
  ContentAlphaFix {
    // Wraps the same UpdateButtonContent in applyButton, and the icon receives content that
    // invokes its argument instead of null.
    applyButton(
      content = {
        UpdateButtonContent(
          distributionInfo = updateDistribution,
          icon = { tint ->
            updateInfoIcon(
              content = { it() },
              toolState = toolState,
              enabled = true,
              tint = tint
            )
          }
        )
      }
    )
  }
}

private fun installedToolRestartSemantics(
  tooltipMessage: String,
  receiver: SemanticsPropertyReceiver
): Unit =
    run {
      // Tags the node with the button style class and uses the tooltip text as its description.
      receiver.styleClass(UiStyles.button)
      receiver.contentDescription = tooltipMessage
    }

private fun installedToolStatusSemantics(
  i18n: I18n,
  toolState: InstalledToolViewState,
  updateItem: UpdateItem,
  receiver: SemanticsPropertyReceiver
): Unit =
    run {
      receiver.styleClass(UiStyles.button)
      // Status, a newline, then the update label and target. Example: with targetVersion null, it
      // ends in "Update available: " followed by an empty string.
      receiver.contentDescription =
        "${getStatusString(i18n, toolState.toolStatus)}\n ${"Update available:"} ${updateItem.targetVersion?.displayText ?: ""}"
    }

@Composable
@Suppress("LocalVariableName")
fun InstalledToolMenu(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  onLaunchRequest: (String?, Boolean) -> Unit,
  onUninstallRequest: () -> Unit,
  onQuitRequest: (() -> Unit)?,
  onForceQuitRequest: (() -> Unit)?,
  contextMenuExpandedState: MutableState<Boolean>,
  onInstallUnmanagedRequest: (String?) -> Unit,
) {
  // Delegating to the caller's MutableState means every expansion change here is visible to the
  // owner of contextMenuExpandedState.
  var dropDownMenuExpanded: Boolean by contextMenuExpandedState
  val keyboard = LocalKeyboardActions.current
  // The menu is enabled while it is expanded or while ambient keyboard focus is true.
  val enabled = dropDownMenuExpanded || keyboard.ambientKeyboardFocus.value
  // Detach and attach handlers are passed as null, while the remaining callbacks come straight
  // from the caller.
  val menuItems = toolsListViewModel.actionsFactory.of(
    inspectorTool = toolState.channelId,
    isReadyToLaunch = toolState.isReadyToLaunch,
    onLaunchRequest = onLaunchRequest,
    onUninstallRequest = onUninstallRequest,
    onQuitRequest = onQuitRequest,
    onForceQuitRequest = onForceQuitRequest,
    onDetachFromToolbox = null,
    onAttachToToolbox = null,
    onInstallUnmanagedRequest = onInstallUnmanagedRequest
  )

  // onExpandChanged writes back through the delegated variable, keeping the shared state and
  // isExpanded in step.
  ContextMenu(
    enabled = enabled,
    anchoredAt = Alignment.TopEnd,
    actionList = menuItems,
    anchorContent = { bind ->
      ContentAlphaFix(enabled = true) {
        // The icon button's enabled flag comes from bind.normalizedEnabled, not from the local
        // enabled value. Focus changes are reported to bind, and focus requests go to the ambient
        // hotkey controller.
        IconButton(
          iconToken = vault,
          modifier = Modifier align Alignment.CenterEnd onPointerEvent {
            // The dropdown opens on pointer release through bind, not on press.
            pointerState -> handleButton(
            state = pointerState,
            onRelease = { bind.showDropDownMenu() }
          )
          },
          enabled = bind.normalizedEnabled,
          style = IconButtonStyle(
            bgColor = Color.Transparent,
            fgColor = Color.Unspecified,
            secondaryColor = Color.Unspecified
          ),
          contentDescription = "Options",
          autoFocus = rememberFocused(),
          onFocusChange = { focused -> bind.onFocusedChange(focused) },
          onFocusRequest = keyboard.ambientHotkeyController.changeKeyboardFocus(),
          onKeyDown = keyboard.ambientKeyboardFocus.current
        )
      }
    },
    isExpanded = dropDownMenuExpanded,
    needDropDownToolTip = true,
    onExpandChanged = { expanded -> dropDownMenuExpanded = expanded }
  )
}
