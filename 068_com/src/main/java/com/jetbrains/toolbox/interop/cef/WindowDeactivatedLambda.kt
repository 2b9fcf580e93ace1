/*
 * Handles the window losing activation: it logs the event, records a window-deactivated counter
 * through the statistics logger, and marks the shared UI state as hidden.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus
import org.tinylog.kotlin.Logger

private const val deactivationLogMessage = ""

internal class WindowDeactivatedLambda(private val statisticsManager: StatisticsManagerImpl, private val uiGlobalState: UIGlobalState) : () -> Unit {
  override fun invoke() {
    Logger.info(deactivationLogMessage)
    statisticsManager.logger.log(Fus.Counters.Performance.windowDeactivated)
    // WindowLambda sets this flag back to true when the window is activated again.
    uiGlobalState.windowShown = false
  }
}
