/*
 * Reacts to a settings change given as an (old, new) pair. It always applies the settings, reports
 * the change to statistics and relocates the app directory, in that order. It then runs up to
 * three independent follow-ups, chosen by which fields differ.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.AbstractInstaller
import com.jetbrains.toolbox.AppDirectoryManager
import com.jetbrains.toolbox.ItemManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Statistics
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.model.ToolboxSettings

internal class SettingsChangeContinuation(private val installer: AbstractInstaller,
                                          private val settingsManager: SettingsManager,
                                          private val statistics: Statistics,
                                          private val appDirectoryManager: AppDirectoryManager,
                                          private val itemManager: ItemManager,
                                          private val updateManager: UpdateManager) {
  suspend operator fun invoke(settingsPair: Pair<ToolboxSettings, ToolboxSettings>) {
    val oldSettings = settingsPair.first
    val newSettings = settingsPair.second
    installer.applySettings(settingsManager)
    statistics.sendSettingsChange(newSettings, oldSettings)
    appDirectoryManager.relocateAppDirectory(settingsManager, itemManager)
    // A snapshot is published if any of the resolved directory, selections, shell-script flag or
    // appearance mode changed; this happens after relocation has returned.
    if (oldSettings.resolvedDirectory != newSettings.resolvedDirectory ||
        oldSettings.selections != newSettings.selections ||
        oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled ||
        oldSettings.appearance.mode != newSettings.appearance.mode) {
      updateManager.publishSnapshot(UpdateReason.SETTINGS_CHANGED)
    }
    if (oldSettings.analytics.enabled != newSettings.analytics.enabled) {
      updateManager.updateAll(newSettings.analytics.enabled)
    }
    // Only a change to exactly 1 triggers the check: 3 to 1 does, while 1 to 1 and 1 to 3 do not.
    if (newSettings.rollbackMaxHistory != oldSettings.rollbackMaxHistory && newSettings.rollbackMaxHistory == 1) {
      updateManager.runUpdateCheck(true)
    }
  }
}
