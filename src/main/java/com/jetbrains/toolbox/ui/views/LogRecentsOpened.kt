/*
 * Records a usage-statistics counter event saying the recents view was launched by mouse in the
 * given window.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

private fun StatisticsManager.logRecentsOpened(windowId: String) {
    logger.logVararg(Fus.Counters.UI.recents) {
        action = FusEnums.UIAction.LAUNCH
        generator = FusEnums.UIGenerator.MOUSE
        this.windowId = windowId
    }
}
