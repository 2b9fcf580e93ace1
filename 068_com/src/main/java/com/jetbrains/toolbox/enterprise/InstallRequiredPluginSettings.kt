/*
 * Records one required enterprise plugin in the channel settings as a settings-update function,
 * keyed by plugin id.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin

import java.io.File

internal class InstallRequiredPluginSettings(
    private val plugin: EnterpriseSettingsResponse.PluginInstallData,
    private val pluginFolderFile: File
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // Removing every entry with this id before appending means the id ends up exactly once;
        // e.g. [a, b] plus new b becomes [a, b'].
        val previousValues = settings.enterpriseInstalledPlugins.filterNot { it.pluginId == plugin.pluginId }
        // Only the folder's name is stored, not its full path.
        val newValue = EnterpriseInstalledPlugin(plugin.url, plugin.pluginId, pluginFolderFile.name)
        settings.enterpriseInstalledPlugins = previousValues + newValue
    }
}
