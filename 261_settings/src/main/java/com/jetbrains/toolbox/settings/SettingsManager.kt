package com.jetbrains.toolbox.settings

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
