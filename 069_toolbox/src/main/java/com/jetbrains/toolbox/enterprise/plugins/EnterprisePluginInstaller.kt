/*
 * Records a plugin that was downloaded for a tool instance. Each configured tool installer is
 * offered the downloaded file until one reports success. On success, a notification entry is added
 * (except for VS Code-type tools), and the plugin's details are written into the enterprise
 * extension of the tool's channel. The result is a modified copy of the tool instance. If no
 * installer succeeds, the result is null and nothing is recorded.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.AbstractEnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.InstallSuccess
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.tinylog.Logger

class EnterprisePluginInstaller(
    private val toolPluginInstaller: List<ToolPluginInstaller>,
    private val enterpriseNotificationManager: EnterpriseNotificationManager,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
)  {
    suspend fun installPlugin(
        toolInstance: ToolInstance,
        pluginId: PluginId,
        pluginUrl: String,
        pluginVersion: String?,
        pluginHash: String,
        pluginSource: EnterprisePluginSource?,
        forced: Boolean,
        downloadResult: PluginDownloadResult.Success
    ): ToolInstance? {
        // The first installer that accepts the plugin wins
        val installSuccess: InstallSuccess? = toolPluginInstaller.firstNotNullOfOrNull {
            // Installers are tried in list order, and any later installer is never called. An
            // empty list yields null, so the method returns null.
            it.installPlugin(toolInstance, pluginId, downloadResult.path)
        }

        if (installSuccess != null) {
            // Tools of VS Code type get no installed-plugin notification, but their channel is
            // still updated below.
            if (!WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)) {
                enterpriseNotificationManager.addInstalledPluginInfo(
                    toolInstance,
                    PluginInfo(pluginId, installSuccess.pathToPlugin?.name, null)
                )
            }

            // The instance that was passed in is left unchanged. The new plugin record exists only
            // in the returned copy.
            return toolInstance.copy(
                channel = enterpriseChannelExtensionModifier.withModifiedExtension(
                    toolInstance.channel
                ) { enterpriseChannelExtension: AbstractEnterpriseChannelExtension ->
                    val installedPlugin = EnterpriseInstalledPlugin(
                        pluginUrl,
                        pluginId,
                        forced,
                        installSuccess.pathToPlugin?.name,
                        pluginVersion,
                        pluginHash,
                        pluginSource,
                        downloadResult.eTag
                    )

                    Logger.debug {
                        "Updating ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} with installed plugin info $installedPlugin"
                    }

                    // Every earlier record with this pluginId is removed before the new one is
                    // appended at the end. This keeps exactly one entry per plugin, so
                    // reinstalling or updating replaces the record instead of duplicating it.
                    enterpriseChannelExtension.copyCustomized(
                        enterpriseInstalledPlugins = enterpriseChannelExtension.enterpriseInstalledPlugins.filterNot { plugin ->
                            plugin.pluginId == pluginId
                        } + installedPlugin
                    )
                }
            )
        }

        // Reached when every installer returned null.
        return null
    }
}
