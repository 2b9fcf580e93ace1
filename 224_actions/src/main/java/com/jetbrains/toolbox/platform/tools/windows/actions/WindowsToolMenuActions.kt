/*
 * Builds the "Run as" menu action for an installed Windows tool, which flips the tool's stored
 * run-as mode and relaunches it. The dynamic block reads the tool's launch parameters each time
 * the menu is evaluated. It hides the item when no mode is stored, and its label names the current
 * mode. On click it logs a usage counter, then in a coroutine flips the mode inside a kernel
 * change and requests a launch.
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
import com.jetbrains.toolbox.platform.tools.entities.requests.canRequestLaunch

import fleet.kernel.change

import kotlinx.coroutines.launch

fun toolRunAsAction(statisticsManager: StatisticsManager): Action = buildAction(ToolActionIds.runAs, trl("Run as")) {
  val tool = required(ToolDataKeys.installedTool)
  dynamic {
    val entity = tool.value
    val params = WindowsToolLaunchParamEntity.findByInstalledTool(entity)
    val runAsMenuMode = params?.runAsMenuMode
    isHidden = runAsMenuMode == null
    isEnabled = canRequestLaunch(entity.toolInfo)
    name = trl("Run as {{mode}}", "mode" to (runAsMenuMode ?: ""))
    callback {
      // Returns without logging or launching when no mode is stored, which also covers a missing
      // params entity.
      val current = runAsMenuMode ?: return@callback
      logMenuItem(statisticsManager, fusItemFor(current))
      coroutineScope.launch {
        // Switch the remembered mode and relaunch the tool with it
        change {
          // Checked again inside the change because isEnabled was computed earlier and
          // launchability can differ by the time the coroutine runs.
          if (!canRequestLaunch(entity.toolInfo)) return@change
          // params is non-null here because current was read from it.
          params!!.runAsMenuMode = opposite(current)
          ToolLaunchRequestEntity.requestLaunch(entity.toolInfo)
        }
      }
    }
  }
}

/**
 * Any mode other than "RunAsAdministrator", including unknown values, is logged as a user run.
 */
private fun fusItemFor(mode: String): FusEnums.UISelectedItem =
  if (mode == "RunAsAdministrator") FusEnums.UISelectedItem.RUN_AS_ADMIN else FusEnums.UISelectedItem.RUN_AS_USER

/**
 * For example, "RunAsUser" becomes "RunAsAdministrator", and any unrecognized string also maps to
 * "RunAsAdministrator".
 */
private fun opposite(mode: String): String =
  if (mode == "RunAsAdministrator") "RunAsUser" else "RunAsAdministrator"

/**
 * Records the click as a mouse-generated action on the installed-tools popup counter.
 */
private fun logMenuItem(statisticsManager: StatisticsManager, item: FusEnums.UISelectedItem) {
  statisticsManager.logger
    .logVararg(Fus.Counters.UI.installedToolsPopup) {
      action = FusEnums.UIAction.ACTION
      generator = FusEnums.UIGenerator.MOUSE
      selectedItem = item
    }
}
