/*
 * Applies the side effects of a settings change, given the old and new settings as a pair. Startup
 * registration, logging and app-data relocation run on every call, and state publication, update
 * checks and an update cycle follow only when specific fields differ.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AppLocationManager
import com.jetbrains.toolbox.ItemInstallManager
import com.jetbrains.toolbox.ItemInstaller2
import com.jetbrains.toolbox.LauncherInstaller
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.model.ToolboxSettings

class SettingsChangeHandler(
    private val nativeProcess: LauncherInstaller,
    private val settingsManager: SettingsManager,
    private val logHandler: StatisticsReporter,
    private val settingsStore: AppLocationManager,
    private val updateChecker: ItemInstallManager,
    private val eventBus: ItemInstaller2
) {
    suspend operator fun invoke(settledResult: Pair<ToolboxSettings, ToolboxSettings>) {
        val (oldSettings, newSettings) = settledResult
        nativeProcess.registerStartup(settingsManager)
        // The new settings are passed first, then the old.
        logHandler.logSettingsChange(newSettings, oldSettings)
        settingsStore.relocateAppData(settingsManager, updateChecker)
        if (oldSettings.resolveDirectory() != newSettings.resolveDirectory() ||
            oldSettings.channelLists != newSettings.channelLists ||
            oldSettings.shellScripts.isEnabled() != newSettings.shellScripts.isEnabled() ||
            oldSettings.window.mode() != newSettings.window.mode()
        ) {
            eventBus.publishState(UpdateReason.SETTINGS_CHANGED)
        }
        if (oldSettings.notifications.isEnabled() != newSettings.notifications.isEnabled()) {
            // Passes the new flag, so turning notifications off is reported as false.
            eventBus.checkForUpdates(newSettings.notifications.isEnabled())
        }
        // Only a change that lands on 1 triggers the cycle: 3 to 1 does, while 1 to 1 and 1 to 2
        // do not.
        if (newSettings.rollbackMaxHistory != oldSettings.rollbackMaxHistory && newSettings.rollbackMaxHistory == 1) {
            eventBus.runUpdateCycle(true)
        }
    }
}
