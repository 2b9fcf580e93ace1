package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

/** Logs a project opened from the Recents screen (a mouse launch on the Recents tab counter). */
internal fun StatisticsManager.projectOpen() = logger.logVararg(Fus.Counters.UI.recents) {
    action = FusEnums.UIAction.LAUNCH
    generator = FusEnums.UIGenerator.MOUSE
}
