/*
 * Chooses and draws a grid card for one tool, based on which request is currently attached to its
 * ToolInfoEntity. ToolStateCard checks for install, update, uninstall and local-download requests
 * in that order and renders only the first it finds, falling back to the installed-tool card.
 * ToolOperationCard and UpdatingToolCard both build on GridToolCard. UpdatingToolCard gets its
 * launch and restart click actions by wrapping database changes in changeDatabase. It then picks
 * between a restart label, a progress bar or a cancel button, and adds a button for whatever the
 * pending restart needs from the user.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolDownloadLocalRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolUninstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.canRequestLaunch
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * Grid card of a tool. Renders the appropriate state variant depending on what's happening with the tool.
 *
 * - [ToolOperationCard] with progress: while the tool is being installed or downloaded to a local cache
 * - [ToolOperationCard] without progress: while the tool is being uninstalled
 * - [UpdatingToolCard]: while the tool is being updated
 * - [InstalledToolCard]: when the tool is installed
 * - nothing otherwise
 */
@Composable fun ToolStateCard(
  toolInfo: ToolInfoEntity,
  modifier: Modifier = Modifier,
  onCancelOperation: (() -> Unit)? = null,
  onUpdate: (() -> Unit)? = null,
  onContinueUpdate: (() -> Unit)? = null,
  licenseUIEnabled : Boolean = false) {
  // Each branch returns at once, so a tool with several active requests shows only the card for
  // the earliest check; for example, an install request hides an update request on the same tool.
  val installRequest = toolInfo.toolInstallRequest()
  if (installRequest != null) {
    ToolOperationCard(toolInfo, installRequest.progress, modifier, onCancelOperation = onCancelOperation)
    return
  }

  val updateRequest = toolInfo.toolUpdateRequest()
  if (updateRequest != null) {
    UpdatingToolCard(updateRequest, modifier, onCancelOperation, onContinueUpdate)
    return
  }

  // Uninstall passes showProgress = false, so its progress is handed over but never drawn and the
  // card holds only the Cancel button.
  val uninstallRequest = toolInfo.toolUninstallRequest()
  if (uninstallRequest != null) {
    ToolOperationCard(toolInfo, uninstallRequest.progress, modifier, showProgress = false, onCancelOperation = onCancelOperation)
    return
  }

  val downloadRequest = toolInfo.toolDownloadLocalRequest()
  if (downloadRequest != null) {
    ToolOperationCard(toolInfo, downloadRequest.progress, modifier, onCancelOperation = onCancelOperation)
    return
  }

  // With no active request and no installed tool, nothing is composed and the card takes no space.
  toolInfo.installedTool()?.let { tool ->
    InstalledToolCard(tool, modifier, onUpdate, onContinueUpdate, licenseUIEnabled)
  }
}

@Composable private fun ToolOperationCard(
  toolInfo: ToolInfoEntity,
  progress: ToolProgressEntity,
  modifier: Modifier,
  showProgress: Boolean = true,
  onCancelOperation: (() -> Unit)?,
) {
  GridToolCard(
    name = toolInfo.name,
    icon = toolInfo.icon,
    modifier = modifier,
    extraContent = {
      Column(Modifier.padding(top = Dimension.space.x4h), horizontalAlignment = Alignment.Start) {
        // When showProgress is false, the bar is skipped but Cancel still renders below the card
        // content.
        if (showProgress) {
          progress.let {
            // The progress value is given as a lambda and converted to Float, so it is read from
            // the entity when the indicator draws.
            LinearProgressIndicator(
              progress = { it.progress.progress.toFloat() },
              modifier = Modifier
                .padding(top = Dimension.space.x2h)
                .fillMaxWidth()
                .height(Dimension.space.x1h),
              color = Theme.colors.blue,
              gapSize = 0.dp,
              drawStopIndicator = {},
              trackColor = Theme.colors.textSecondary.copy(alpha = 0.5f),
            )
          }
        }
        // The button is shown even when onCancelOperation is null; a click then does nothing.
        Button(kind = ButtonStyle.TEXT, onClick = { onCancelOperation?.invoke() }) {
          Text("Cancel")
        }
      }
    },
  )
}

/**
 * Card of a tool with an update in progress:
 *  - Launch button when the tool can be launched
 *  - Progress, cancel button or restart status, depending on the update state
 *  - An extra button to resolve a pending restart when one is required
 */
@Composable private fun UpdatingToolCard(
  request: ToolUpdateRequestEntity,
  modifier: Modifier,
  onCancelOperation: (() -> Unit)?,
  onContinueUpdate: (() -> Unit)?) {

  val i18n = LocalI18n.current
  val toolInfo = request.toolInfo
  val installedTool = toolInfo.installedTool()
  val progress = request.progress
  // Only the PENDING_RESTART status counts here; every other update status falls through to the
  // progress or cancel branches below.
  val pendingRestart = request.updateStatus == ToolUpdateRequestEntity.UpdateStatus.PENDING_RESTART
  // Both lookups give null when the tool has no installed entry, and that null later disables the
  // restart button.
  val existingRestart = installedTool?.let { ToolRestartRequestEntity.findByInstalledTool(it) }
  val pendingRestartReason = installedTool?.let { PendingToolRestartEntity.findByInstalledTool(it) }
  val launchBlockedReason = toolInfo.launchBlockReason()
  // Launch is offered only when the installed tool is launchable, nothing blocks the launch and a
  // launch request is allowed. Otherwise launch is null and the card gets no primary action.
  val launch = when {
    installedTool?.isLaunchable == true && launchBlockedReason == null && toolInfo.canRequestLaunch() -> changeDatabase {
      toolInfo.requestLaunch()
    }

    else -> null
  }
  // Reuses an existing restart request if there is one; otherwise it creates a transient one when
  // clicked. Without an installed tool, restart is null.
  val restart = if (installedTool != null) {
    changeDatabase {
      existingRestart ?: ToolRestartRequestEntity.createTransientRestart(
        toolDescriptor = installedTool,
      )
    }
  } else null
  // A block reason both disables the card and becomes its disabledReason text. Without one, the
  // text is "Open {{name}}" when launch is available, or null otherwise.
  GridToolCard(
    name = toolInfo.name,
    icon = toolInfo.icon,
    modifier = modifier,
    isEnabled = launchBlockedReason == null,
    disabledReason = launchBlockedReason ?: if (launch != null) trl("Open {{name}}", "name" to toolInfo.name) else null,
    primaryAction = launch,
    extraContent = {
      Column(Modifier.padding(top = Dimension.space.x4h), horizontalAlignment = Alignment.Start) {
        // Branch order matters: a pending restart shows the label even if progress has started.
        // Otherwise, progress in any state past INITIALIZED shows the bar, and only an INITIALIZED
        // update offers Cancel.
        when {
          pendingRestart -> {
            UpdatedToolLabel(existingRestart)
          }

          progress.progress.state != ToolProgressEntity.Progress.State.INITIALIZED -> {
            LinearProgressIndicator(
              progress = { progress.progress.progress.toFloat() },
              modifier = Modifier
                .padding(top = Dimension.space.x2h)
                .fillMaxWidth()
                .height(Dimension.space.x1h),
              color = Theme.colors.blue,
              gapSize = 0.dp,
              drawStopIndicator = {},
              trackColor = Theme.colors.textSecondary.copy(alpha = 0.5f),
            )
          }

          else -> {
            TextButton(onClick = { onCancelOperation?.invoke() }) {
              Text("Cancel")
            }
          }
        }


        // The extra button needs a pending-restart status, a recorded restart reason and a restart
        // callback; if any one is missing, no button appears.
        if (pendingRestart && pendingRestartReason != null && restart != null) {
          // For USER_WILL_ACCEPT_DATALOSS, a click calls onContinueUpdate instead of the restart
          // callback. Every other solution runs restart, which reuses or creates the restart
          // request.
          Button(modifier = Modifier.padding(top = Dimension.space.x4h),
                 style = when (pendingRestartReason.solution) {
                   PendingToolRestartEntity.Solution.USER_WILL_RESTART -> ButtonStyle.ACCENT
                   PendingToolRestartEntity.Solution.USER_WILL_ACCEPT_DATALOSS -> ButtonStyle.WARNING
                   else -> ButtonStyle.NORMAL
                 },
                 onClick = {
                   if (pendingRestartReason.solution == PendingToolRestartEntity.Solution.USER_WILL_ACCEPT_DATALOSS) onContinueUpdate?.invoke()
                   else restart()
                 }) {
            // Solutions not listed here give a button with no label.
            when (pendingRestartReason.solution) {
              PendingToolRestartEntity.Solution.USER_WILL_RESTART -> {
                Text("Restart")
              }

              PendingToolRestartEntity.Solution.USER_WILL_CLOSE_REMOTE_CLIENTS -> {
                Text("View clients")
              }

              PendingToolRestartEntity.Solution.USER_WILL_ACCEPT_DATALOSS -> {
                Text("Restart without saving the current document")
              }

              PendingToolRestartEntity.Solution.USER_WILL_SAVE_CHANGES -> {
                Text("Retry saving current document")
              }

              else -> Unit
            }


          }
        }
      }
    },
  )
}

@Composable private fun UpdatedToolLabel(
  existingRestart: ToolRestartRequestEntity?) {
  // The label is drawn at half opacity so it reads as secondary status text.
  Row(modifier = Modifier.alpha(0.5f), verticalAlignment = Alignment.CenterVertically) {
    Text(text = buildString {
      // "Update available" appears only when a restart request exists and prompts to restart; a
      // null request or a false flag gives "Restart is required".
      if (existingRestart?.showsPromptToRestart == true) {
        append("Update available")
      }
      else {
        append("Restart is required")
      }
    })
  }
}
