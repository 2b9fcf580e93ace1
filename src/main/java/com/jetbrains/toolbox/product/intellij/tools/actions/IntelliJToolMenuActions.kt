/*
 * Builds a menu action that flips the split-mode launch flag of an installed IntelliJ tool and
 * marks the tool for launching. The action reads the tool's launch params from the data context
 * and hides itself when there are none or the flag is null. Choosing it logs a statistics event,
 * then writes the negated flag and sets a launch request to LAUNCHING.
 */
package com.jetbrains.toolbox.product.intellij.tools.actions

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.actions.ToolDataKeys
import com.jetbrains.toolbox.platform.tools.entities.IntelliJToolLaunchParamsEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import fleet.kernel.change
import kotlinx.coroutines.launch

/**
 * Logs the choice as a mouse-driven action in the installed-tools popup counter.
 */
private fun logMenuItem(statisticsManager: StatisticsManager, item: FusEnums.UISelectedItem) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
        this.action = FusEnums.UIAction.ACTION
        this.generator = FusEnums.UIGenerator.MOUSE
        this.selectedItem = item
    }
}

fun toolToggleSplitModeAction(statisticsManager: StatisticsManager): Action =
    buildAction(ToolActionIds.toggleSplitMode, trl("Enable split mode")) {
    val tool = required(ToolDataKeys.installedTool)
    dynamic {
        val entity = tool.value
        val params = IntelliJToolLaunchParamsEntity.findByInstalledTool(entity)
        val runInSplitMode = params?.runInSplitMode
        // A missing params entity and a null flag both hide the item.
        hidden = runInSplitMode == null
        name = if (runInSplitMode == true) trl("Disable split mode") else trl("Enable split mode")
        callback {
            // These checks also smart-cast runInSplitMode to Boolean for the negation below.
            if (params == null || runInSplitMode == null) return@callback
            // The logged item names the mode being switched to, so true logs RUN_IN_REGULAR_MODE.
            logMenuItem(statisticsManager, if (runInSplitMode) FusEnums.UISelectedItem.RUN_IN_REGULAR_MODE else FusEnums.UISelectedItem.RUN_IN_SPLIT_MODE)
            coroutineScope.launch {
                // The flag write and the request status update run in the same change block.
                change {
                    params.setRunInSplitMode(!runInSplitMode)
                    // Reuses the tool's existing launch request if there is one, otherwise creates
                    // one.
                    entity.toolInfo.toolLaunchRequest().let {
                        if (it != null) it.updateStatus(ToolLaunchRequestEntity.Status.LAUNCHING)
                        else ToolLaunchRequestEntity.new(entity.toolInfo, ToolLaunchRequestEntity.Status.LAUNCHING)
                    }
                }
            }
        }
    }
}
