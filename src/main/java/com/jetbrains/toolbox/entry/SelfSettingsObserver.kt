/*
 * Reacts to each settings change by notifying OS integration and statistics, and copies update
 * preferences into the toolbox channel only when the update section changed.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.tools.WellKnownChannelId

internal class SelfSettingsObserver(
    private val selfSettingsManager: SettingsManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val statisticsManager: StatisticsManagerImpl,
    private val toolManager: ToolManager,
) {

    suspend operator fun invoke() {
        selfSettingsManager.settings.onChange { previousSettings, settings ->
            osIntegrationManager.onSettingsChange(selfSettingsManager)
            // Statistics take the new settings first and the previous ones second, reversing the
            // lambda's parameter order.
            statisticsManager.onSettingsChange(settings, previousSettings)

            // Edits outside the update section leave the toolbox channel untouched.
            if (settings.update != previousSettings.update) {
                toolManager.changeChannelSettings(WellKnownChannelId.toolbox) {
                        // Only the update filter and automatic updates are taken from settings;
                        // other channel fields keep their current values.
                        channel -> channel.copy(updateFilter = settings.update.filter, autoUpdate = settings.update.installAutomatically)
                }
            }
        }
    }
}
