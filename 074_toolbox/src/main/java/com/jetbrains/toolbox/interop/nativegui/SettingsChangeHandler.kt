/*
 * Reacts to a settings change given as an (old, new) pair. It first reapplies startup settings,
 * reports the change and calls relocate. It then compares selected fields of the two settings to
 * decide which follow-up calls to make on the application manager.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.AppDirs
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.ToolboxIntegration
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.model.AppSettings

internal suspend fun settingsChangeHandler(
    frameScripts: Pair<AppSettings, AppSettings>,
    delaySendTimer: ToolboxIntegration,
    currentProject: SettingsManager,
    debugLog: StatisticsReporter,
    lastPingTime: AppDirs,
    keyAlg: ToolboxItemManager,
    application: ApplicationManager
) {
    // The first element is the old settings and the second the new; note that reportSettingsChange
    // takes them in new-then-old order.
    val (oldSettings, newSettings) = frameScripts
    delaySendTimer.applyStartupSettings(currentProject)
    debugLog.reportSettingsChange(newSettings, oldSettings)
    lastPingTime.relocate(currentProject, keyAlg)
    val installDirChanged = oldSettings.resolveInstallDir() != newSettings.resolveInstallDir()
    val containersChanged = oldSettings.getLauncherEntries() != newSettings.getLauncherEntries()
    val shellScriptDirChanged = oldSettings.getShellScripts().isEnabled() != newSettings.getShellScripts().isEnabled()
    val useTwoPaneNotifChanged = oldSettings.getNotifications().isTwoPane() != newSettings.getNotifications().isTwoPane()
    // Any of the four differences sends one SETTINGS_CHANGED report, not one per change.
    if (installDirChanged || containersChanged || shellScriptDirChanged || useTwoPaneNotifChanged) {
        application.sendReport(UpdateReason.SETTINGS_CHANGED)
    }
    val installedItemsTelemetryChanged =
        oldSettings.getTelemetry().isEnabled() != newSettings.getTelemetry().isEnabled()
    if (installedItemsTelemetryChanged) {
        // Runs whenever the telemetry flag flips in either direction, passing the new value.
        application.updateInstalledItems(newSettings.getTelemetry().isEnabled())
    }
    val rollbackHistoryChanged =
        newSettings.getRollbackMaxHistory() != oldSettings.getRollbackMaxHistory()
    // Only a change that ends at exactly 1 triggers the check: 5 to 1 does, but 1 to 3 does not.
    if (rollbackHistoryChanged && newSettings.getRollbackMaxHistory() == 1) {
        application.performUpdateCheck(true)
    }
}
