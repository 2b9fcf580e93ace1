/*
 * Looks up the stored ETag of an enterprise-installed plugin for a tool instance. The ETag is
 * reported only while the plugin's unpacked folder still exists, with at least one entry, in that
 * instance's plugins directory.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

class EnterprisePluginETagProvider(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {
    /**
     * Yields null when the channel has no enterprise data, the plugin is not in the installed
     * list, the plugins directory cannot be resolved, or the folder cannot be listed or is empty.
     */
    suspend fun getETag(toolInstance: ToolInstance, pluginId: PluginId) =
        toolInstance.channel.enterprise
            ?.enterpriseInstalledPlugins
            ?.find { it.pluginId == pluginId }
            ?.let { plugin ->
                intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)
                    ?.resolve(plugin.unpackedPluginFolderName)
                    ?.let { pluginDir ->
                        fileSystem.listOrNull(pluginDir)
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { plugin.eTag }

                    }

            }
}
