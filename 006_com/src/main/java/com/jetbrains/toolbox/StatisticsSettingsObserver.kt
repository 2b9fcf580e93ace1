/*
 * Sends pending statistics when a settings change toggles the analytics flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

class StatisticsSettingsObserver(
    private val flowUpdates: FlowUpdates,
    private val settingsManager: SettingsManager,
) {
    fun onSettingsChanged(changes: Pair<ToolboxSettings, ToolboxSettings>) {
        val (old, new) = changes
        if (old.analytics.isEnabled != new.analytics.isEnabled) {
            // The flag passed on is read from a fresh snapshot, not taken from the new settings in
            // the pair.
            val snapshot = settingsManager.snapshot().analytics.isEnabled
            flowUpdates.getStatisticsWriter().sendPending(snapshot)
        }
    }
}
