/*
 * Installs a downloaded plugin into a tool and records it in the tool's enterprise channel data.
 * The ToolPluginInstaller list is tried in order until one returns a folder. On success, tools
 * tagged IntelliJBasedOrJBProduct get an installed-plugin notification entry. A copy of the
 * ToolInstance is then returned whose channel extension lists the plugin with its URL, version,
 * channel, source, forced flag, folder name and download eTag. If no installer accepts the
 * archive, the method returns null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.Logger

class EnterprisePluginInstaller(
    private val toolPluginInstaller: List<ToolPluginInstaller>,
    private val enterpriseNotificationManager: EnterpriseNotificationManager,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val applicationInfoService: ApplicationInfoService,
) {

    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        pluginUrl: String,
        pluginVersion: com.jetbrains.toolbox.platform.build.number.BuildNumber?,
        pluginChannel: EnterprisePluginChannel?,
        pluginSource: EnterprisePluginSource?,
        forced: Boolean,
        downloadResult: EnterprisePluginDownloadResult.Success
    ): ToolInstance? {

        // Iteration stops at the first installer that returns non-null, so list order decides
        // which installer handles the plugin; an empty list, or every installer returning null,
        // gives null.
        val installedPluginFolder = toolPluginInstaller.firstNotNullOfOrNull { installer ->
            installer.installPlugin(
                toolInstance = toolInstance,
                pluginId = com.jetbrains.toolbox.platform.tools.PluginId(pluginId.id),
                downloadedPluginPath = downloadResult.path
            )
        }

        return if (installedPluginFolder != null) {
            // Only tagged tools get the notification entry, while the channel record below is
            // written for every tool whose install succeeded.
            if (applicationInfoService.hasTag(toolInstance.tool.toolId, IntelliJBasedOrJBProduct)) {
                enterpriseNotificationManager.addInstalledPluginInfo(
                    toolInstance = toolInstance,
                    pluginInfo = PluginInfo(pluginId, installedPluginFolder.pathToPlugin?.name)
                )
            }

            // The passed toolInstance is not changed; the recorded plugin exists only in the
            // returned copy, and unpackedPluginFolderName is null when the installed folder has no
            // pathToPlugin.
            return toolInstance.copy(
                enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) { enterpriseChannelExtension ->
                    val installedPluginInfo = EnterpriseInstalledPlugin(
                        url = pluginUrl,
                        pluginId = pluginId,
                        forced = forced,
                        unpackedPluginFolderName = installedPluginFolder.pathToPlugin?.name,
                        version = pluginVersion,
                        channel = pluginChannel,
                        source = pluginSource,
                        eTag = downloadResult.eTag,
                    )

                    // The lambda form builds the message string only when debug logging is
                    // enabled.
                    Logger.debug { "Updating ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with installed plugin info $installedPluginInfo" }

                    // Any earlier entry with the same pluginId is dropped before the new one is
                    // appended, so each id appears at most once. For example, [A, B] with A
                    // reinstalled becomes [B, A'], and installing C gives [A, B, C].
                    val installedPlugins =
                        enterpriseChannelExtension.enterpriseInstalledPlugins.filter { it.pluginId != pluginId } + installedPluginInfo
                    enterpriseChannelExtension.copyCustomized(
                        enterpriseInstalledPlugins = installedPlugins
                    )
                }
            )
        } else {
            // Null means no installer handled the archive, so no notification was added and no
            // channel record was written.
            null
        }
    }
}
