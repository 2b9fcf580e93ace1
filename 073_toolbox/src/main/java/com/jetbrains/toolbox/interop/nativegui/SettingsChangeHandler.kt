/*
 * Reacts to a settings change given as an old/new pair. It applies the settings, reports the
 * change and relocates through the directory manager, in that order. It then asks the notifier for
 * follow-up work only where specific fields differ. The three checks are independent, so one
 * change can trigger several notifier calls.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.AppDirectoryManager
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.SettingsStore2
import com.jetbrains.toolbox.StatisticsReporter
import com.jetbrains.toolbox.ToolboxInstaller2
import com.jetbrains.toolbox.ToolboxItemManager
import com.jetbrains.toolbox.serialization.ToolboxSettings

suspend fun handleSettingsChange(
    pair: Pair<ToolboxSettings, ToolboxSettings>,
    tracker: ToolboxInstaller2,
    settingsKey: SettingsStore2,
    settingsDiffer: StatisticsReporter,
    settingsRepository: AppDirectoryManager,
    context: ToolboxItemManager,
    notifier: ApplicationManager,
) {
    val oldSettings = pair.first
    val newSettings = pair.second

    tracker.applySettings(settingsKey)

    // The new settings are passed first and the old ones second.
    settingsDiffer.reportSettingsChange(newSettings, oldSettings)
    settingsRepository.relocate(settingsKey, context)

    // A change to the resolved directory, the tools, or the shell-script enabled flag requests a
    // single SETTINGS_CHANGED update.
    if (oldSettings.resolveDirectory() != newSettings.resolveDirectory() || oldSettings.tools != newSettings.tools || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
        notifier.requestUpdate(FeedEvent.SETTINGS_CHANGED)
    }

    if (oldSettings.featureFlags.active != newSettings.featureFlags.active) {
        notifier.refreshItems(newSettings.featureFlags.active)
    }

    // Fires only on a change to exactly 1: 3 to 1 triggers the check, but 1 to 1 or 1 to 3 does
    // not.
    if (newSettings.channelRollbackMaxHistory != oldSettings.channelRollbackMaxHistory && newSettings.channelRollbackMaxHistory == 1) {
        notifier.runUpdateCheck(true)
    }
}
