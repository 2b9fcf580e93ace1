/*
 * A settings action that records a required plugin in the channel's list of installed enterprise
 * plugins, storing its download URL, plugin id and the name of its folder.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin

import java.io.File

internal class InstallRequiredPluginAction(
  private val plugin: EnterpriseSettingsResponse.PluginInstallData,
  private val pluginFolderFile: File,
) : (ChannelSettings) -> Unit {
  override fun invoke(settings: ChannelSettings) {
    // File.name keeps only the folder's last path element, not its full path.
    val installedPlugin = EnterpriseInstalledPlugin(
      plugin.url,
      plugin.pluginId,
      pluginFolderFile.name,
    )

    // Replace any previous entry for the same plugin id with the new one
    settings.enterpriseInstalledPlugins = settings.enterpriseInstalledPlugins
      .filter { it.pluginId != plugin.pluginId } + installedPlugin
  }
}
