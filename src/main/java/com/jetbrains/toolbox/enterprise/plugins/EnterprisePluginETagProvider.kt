/*
 * Looks up the stored ETag of a plugin that the enterprise channel extension records as installed
 * for a tool instance. The ETag is returned only when the plugin's unpacked folder under the
 * tool's plugins directory exists and holds at least one entry. Each missing piece along the way
 * ends the lookup with null.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

class EnterprisePluginETagProvider(
    private val fileSystem: FileSystem,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {

    suspend fun getETag(toolInstance: ToolInstance, pluginId: PluginId): String? {
        val enterpriseChannelExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
            ?: return null

        val tbePlugins = enterpriseChannelExtension.enterpriseInstalledPlugins ?: return null
        val tbePluginsWithId = tbePlugins.filter { plugin -> plugin.pluginId.equals(pluginId) }
        // When several records share the id, only the first one is consulted.
        val tbePluginWithId = tbePluginsWithId.firstOrNull() ?: return null

        val pluginsDirectoryPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance)?: return null

        val unpackedPluginFolderName = tbePluginWithId.unpackedPluginFolderName
        if (unpackedPluginFolderName == null) {
            return null
        }

        val pluginFolderPath = pluginsDirectoryPath.resolve(unpackedPluginFolderName)
        //Return the eTag only if the plugin folder exists and contains files
        if (fileSystem.listOrNull(pluginFolderPath)?.isEmpty() != false) {
            return null
        }

        // The stored eTag may itself be null, which callers receive unchanged.
        return tbePluginWithId.eTag
    }

}
