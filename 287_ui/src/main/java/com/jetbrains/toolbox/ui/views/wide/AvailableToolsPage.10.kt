/*
 * Private building blocks for tool cards on the wide tools page. The composables draw progress,
 * update tooltips and update buttons, and take callbacks instead of changing state, so the caller
 * decides what cancel, update or restart does. The ChangeScope helpers record launch and restart
 * requests as database entities and must run inside a change. The restart helpers delete any
 * request they are given before creating a new one.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.PendingToolRestartEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.hotkeys.HotkeyTooltip

// Card content of ToolOperationCard: cancelling is offered only for cancellable operations.
@Composable
private fun ColumnScope.ToolOperationCardContent(
  progress: ToolProgressEntity,
  showProgress: Boolean,
  onCancelOperation: () -> Unit
) {
  // Passing null instead of the callback tells ToolCardProgress there is no cancel action;
  // showProgress is forwarded unchanged.
  ToolCardProgress(progress, showProgress, if (progress.isCancellable) onCancelOperation else null)
}

/**
 * Takes the ToolInfoEntity directly, whereas requestInstalledToolLaunch reads it from an installed
 * entity.
 */
private fun ChangeScope.requestUpdatingToolLaunch(toolInfo: ToolInfoEntity) {
  ToolLaunchRequestEntity.requestLaunch(this, toolInfo)
}

// Replaces an existing restart request with a fresh one.
private fun ChangeScope.requestUpdatingToolRestart(
  existingRestart: ToolRestartRequestEntity?,
  installedTool: InstalledToolEntity
) {
  if (existingRestart != null) {
    // Deleting first means a repeated restart leaves the given request replaced rather than kept
    // alongside the new one.
    delete(existingRestart)
  }
  ToolRestartRequestEntity.new(installedTool)
}

// Card content of UpdatingToolCard: while a restart is pending, the progress is hidden and the restart button is shown.
@Composable
private fun ColumnScope.UpdatingToolCardContent(
  progress: ToolProgressEntity,
  pendingRestart: Boolean,
  onCancelOperation: () -> Unit,
  pendingRestartReason: PendingToolRestartEntity,
  existingRestart: ToolRestartRequestEntity?,
  restart: () -> Unit,
  onContinueUpdate: () -> Unit
) {
  // Example: with pendingRestart true, the progress is hidden and the cancel action is dropped
  // even if progress.isCancellable is true. With pendingRestart false and a non-cancellable
  // operation, the progress shows without a cancel action.
  ToolCardProgress(
    progress,
    !pendingRestart,
    if (progress.isCancellable && !pendingRestart) onCancelOperation else null
  )
  if (pendingRestart) {
    PendingRestartButton(pendingRestartReason, existingRestart, restart, onContinueUpdate)
  }
}

private fun ChangeScope.requestInstalledToolLaunch(entity: InstalledToolEntity) {
  ToolLaunchRequestEntity.requestLaunch(this, entity.toolInfo)
}

// Logs the mouse launch of an installed tool, then launches it.
private fun logAndLaunchInstalledTool(
  statisticsManager: StatisticsManager,
  requestLaunch: () -> Unit,
  windowId: String
) {
  // Logging happens before requestLaunch, so the event is recorded even if the launch request then
  // fails.
  statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
    action = FusEnums.UIAction.LAUNCH
    generator = FusEnums.UIGenerator.MOUSE
    type = FusEnums.ToolType.INSTALLED
    // The `this.` prefix targets the builder's property, because the bare name refers to the
    // function parameter.
    this.windowId = windowId
  }
  requestLaunch()
}

// Replaces an existing restart request with a fresh one.
private fun ChangeScope.requestInstalledToolRestart(
  restartRequest: ToolRestartRequestEntity?,
  entity: InstalledToolEntity
) {
  if (restartRequest != null) {
    delete(restartRequest)
  }
  // The new request is built from the installed entity, the same pattern as
  // requestUpdatingToolRestart.
  ToolRestartRequestEntity.new(entity)
}

/**
 * Only forwards the license flag to the title tags.
 */
@Composable
private fun InstalledToolCardTitle(entity: InstalledToolEntity, licenseUIEnabled: Boolean) {
  InstalledToolTitleTags(entity, licenseUIEnabled)
}

// Shows the update hotkey in the tooltip only when the card is focused and the update can be applied.
@Composable
private fun InstalledToolUpdateTooltip(
  cardFocused: Boolean,
  updateInfo: ToolUpdateEntity.UpdateInfo,
  updateTooltip: String
) {
  // A focused card with an update ready to apply shows the hotkey tooltip. Otherwise the tooltip
  // shows only the plain text.
  if (cardFocused && updateInfo.isReadyToApply) {
    HotkeyTooltip(updateTooltip, UpdateSelectedTool)
  } else {
    RichTooltip {
      Text(updateTooltip)
    }
  }
}

@Composable
private fun InstalledToolUpdateButton(
  i18n: I18n,
  updateInfo: ToolUpdateEntity.UpdateInfo,
  onUpdate: () -> Unit
) {
  // The button stays visible but is disabled until isReadyToApply, the same condition under which
  // the tooltip shows the hotkey.
  Button(
    i18n.tr("Update"),
    enabled = updateInfo.isReadyToApply,
    primary = true,
    onClick = onUpdate
  )
}
