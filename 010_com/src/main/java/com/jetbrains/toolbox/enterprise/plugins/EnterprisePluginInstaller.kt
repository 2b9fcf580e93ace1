/*
 * Installs an already downloaded plugin into a tool and returns a copy of the tool instance that
 * records it. The IntelliJ installer places the downloaded file first. On success, the
 * notification manager learns the plugin's folder name, and each enterprise channel extension gets
 * its plugin list updated.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller as IntellijPluginInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance

class EnterprisePluginInstaller(
  private val intellijPluginInstaller: IntellijPluginInstaller,
  private val enterpriseNotificationManager: EnterpriseNotificationManager,
) {

  suspend fun installPlugin(
    toolInstance: ToolInstance,
    pluginId: PluginId,
    pluginUrl: String,
    pluginVersion: String?,
    downloadResult: EnterprisePluginDownloadResult.Success,
  ): ToolInstance? {
    // A null here means nothing was installed. Returning early skips both the notification and the
    // record update.
    val installedPluginFolder = intellijPluginInstaller.installPlugin(toolInstance, pluginId, downloadResult.path)
                                ?: return null
    enterpriseNotificationManager.addInstalledPluginInfo(toolInstance, PluginInfo(pluginId, installedPluginFolder.name, null))

    val channel = toolInstance.channel
    return toolInstance.copy(
      channel = channel.copy(
        extensions = channel.extensions.map {
          if (it is EnterpriseChannelExtension) {
            val installedPlugin =
              EnterpriseInstalledPlugin(pluginUrl, pluginId, false, installedPluginFolder.name, pluginVersion, downloadResult.eTag)
            // All earlier entries for this plugin id are dropped before appending, so this id ends
            // with exactly one entry. For example, reinstalling X at version 2 replaces X's
            // version 1 record. Other extensions pass through unchanged.
            it.copy(enterpriseInstalledPlugins = it.enterpriseInstalledPlugins.filter { it.pluginId != pluginId } + installedPlugin)
          }
          else
            it
        }
      ))
  }
}
