/*
 * Counterpart to window activation: it logs a fixed message, records the window-deactivated
 * performance counter and clears the window-shown flag, all synchronously and without triggering
 * any refresh.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.fus.Fus.Counters.Performance

import org.tinylog.kotlin.Logger

internal class WindowDeactivated(
    val statisticsManager: StatisticsManagerImpl,
    val uiGlobalState: UIGlobalState
) : () -> Unit {

    override fun invoke() {
        Logger.info(logMessage)
        statisticsManager.logger.log(Performance.windowDeactivated)
        uiGlobalState.setWindowShown(false)
    }

    private companion object {
        val logMessage: String = "’ôâô“¨ÛîÇæ¸ßôíµú¥ëπëÅñù©ìëè«ÅÑ©õÑí"
    }
}
