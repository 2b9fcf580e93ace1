package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * The application's own settings: the current value, and updates that replace it as a whole. The
 * secrets (proxy password, API key header value) are kept outside the settings file.
 */
interface SettingsManager {
    val settings: StateFlow<SelfSettings>
    var proxyPassword: String
    var apiKeyHeaderValue: String

    fun updateSettings(transform: (SelfSettings) -> SelfSettings)
}

/**
 * Each helper hands transform the current section and stores its result via copy, so other
 * sections keep their values.
 */
fun SettingsManager.updateInternalSettings(transform: (InternalSettings) -> InternalSettings) {
    updateSettings { it.copy(internal = transform(it.internal)) }
}

fun SettingsManager.updateAdvancedSettings(transform: (AdvancedSettings) -> AdvancedSettings) {
    updateSettings { it.copy(advanced = transform(it.advanced)) }
}

fun SettingsManager.updatePluginsSettings(transform: (PluginsSettings) -> PluginsSettings) {
    updateSettings { it.copy(plugins = transform(it.plugins)) }
}

fun SettingsManager.updateDiskUsageSettings(transform: (DiskUsageSettings) -> DiskUsageSettings) {
    updateSettings { it.copy(diskUsage = transform(it.diskUsage)) }
}
