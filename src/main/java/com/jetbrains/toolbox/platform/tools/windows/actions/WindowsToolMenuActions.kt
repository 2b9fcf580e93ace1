/*
 * Builds the "Run as" menu action for an installed tool. The action reads the tool's
 * launch-parameter entity and hides the entry when there is none; otherwise the label names the
 * stored mode. Picking the entry logs a usage event, flips the stored mode and marks a launch
 * request as LAUNCHING.
 */
package com.jetbrains.toolbox.platform.tools.windows.actions

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.entities.WindowsToolLaunchParamEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import fleet.kernel.change
import kotlinx.coroutines.launch

/**
 * Logs a mouse action in the installed-tools popup counter, with the chosen item.
 */
private fun StatisticsManager.logInstalledToolsPopup(selected: FusEnums.UISelectedItem) {
logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
    action = FusEnums.UIAction.ACTION
    generator = FusEnums.UIGenerator.MOUSE
    selectedItem = selected
}
}

fun toolRunAsAction(
statisticsManager: StatisticsManager,
): Action = buildAction(ToolActionIds.runAs, name = trl("Run as")) {
  val installedToolAttr = required(ToolDataKeys.installedTool)

  dynamic {
    val installedTool = installedToolAttr.value
    val shellLaunchParam = WindowsToolLaunchParamEntity.findByInstalledTool(installedTool)
    val runAsMenuMode = shellLaunchParam?.runAsMenuMode

    // runAsMenuMode is non-null only when shellLaunchParam exists, so the callback's !! only runs
    // with an entity present.
    hidden = runAsMenuMode == null
    name = trl("Run as {{mode}}", "mode" to (runAsMenuMode ?: ""))
    callback {
      val currentRunAsMenuMode = runAsMenuMode
      if (currentRunAsMenuMode != null) {
        statisticsManager.logInstalledToolsPopup(fusItemFor(currentRunAsMenuMode))

        coroutineScope.launch {
          change {
            // The mode is flipped: RunAsAdministrator becomes RunAsUser, and any other value
            // becomes RunAsAdministrator.
            shellLaunchParam!!.setRunAsMenuMode(
              opposite(currentRunAsMenuMode)
            )

            // If the chain yields null, a new request is created with LAUNCHING status instead.
            installedTool.toolInfo.toolLaunchRequest()?.updateStatus(
              ToolLaunchRequestEntity.Status.LAUNCHING
            ) ?: ToolLaunchRequestEntity.new(installedTool.toolInfo, ToolLaunchRequestEntity.Status.LAUNCHING)
          }
        }
      }
    }
  }
}

/**
 * Only the exact string RunAsAdministrator maps to RUN_AS_ADMIN.
 */
private fun fusItemFor(mode: String): FusEnums.UISelectedItem =
  if (mode == "RunAsAdministrator") FusEnums.UISelectedItem.RUN_AS_ADMIN else FusEnums.UISelectedItem.RUN_AS_USER

// Mode the menu entry switches to when picked
private fun opposite(mode: String): String =
  if (mode == "RunAsAdministrator") "RunAsUser" else "RunAsAdministrator"
